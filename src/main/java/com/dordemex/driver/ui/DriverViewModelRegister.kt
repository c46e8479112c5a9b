/*
 * Registers a driver by compressing the optional document and selfie images off the main thread,
 * then sending all fields and an optional PNG signature as one multipart request. On success it
 * stores the session token, updates the UI state to logged in, and starts order refresh, polling
 * and push-token sync. Every other outcome sets regError, and every exit path clears registering.
 */
package com.dordemex.driver.ui

import android.net.Uri
import com.google.gson.JsonParser
import java.io.File
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun DriverViewModel.registerDriver(docUri: Uri?, selfieUri: Uri?, name: String, email: String, phone: String, password: String, confirm: String, cpf: String, cnh: String, vehicleType: String, vehiclePlate: String, signatureFile: File?) {
        try {
            // Compression runs on Dispatchers.IO. A null Uri gives a null file, so each photo is
            // optional.
            val docFile = docUri?.let { withContext(Dispatchers.IO) { compressDocFile(it) } }
            val selfieFile = selfieUri?.let { withContext(Dispatchers.IO) { compressSelfieFile(it) } }
            // Only a Uri that was given but failed to compress stops registration, and it does so
            // before any network call.
            if ((docUri != null && docFile == null) || (selfieUri != null && selfieFile == null)) {
                _ui.value = _ui.value.copy(registering = false, regError = "Não consegui ler as fotos — tenta de novo.")
                return
            }
            // Text fields are sent as text/plain parts. Images are sent as JPEG parts named after
            // their field, such as "doc_photo.jpg".
            fun part(v: String) = v.toRequestBody("text/plain".toMediaType())
            fun filePart(field: String, file: File) = MultipartBody.Part.createFormData(
                field, "$field.jpg", file.asRequestBody("image/jpeg".toMediaType())
            )
            // Absent images are passed as null parts. The literal "1" is sent in its fixed
            // position among the text fields.
            val res = api.register(
                part(name), part(email), part(phone),
                part(password), part(confirm),
                part(cpf), part(cnh),
                part(vehicleType), part(vehiclePlate),
                part("1"),
                docFile?.let { filePart("doc_photo", it) },
                selfieFile?.let { filePart("selfie", it) },
                signatureFile?.let { MultipartBody.Part.createFormData(
                    "signature", "signature.png",
                    it.asRequestBody("image/png".toMediaType())
                ) },
            )
            val token = res.body()?.token
            // A 2xx response whose body has no token still goes to the error branch.
            if (res.isSuccessful && token != null) {
                session.token = token
                _ui.value = _ui.value.copy(
                    loggedIn = true, registering = false, regError = null,
                    justRegistered = true, showRegister = false
                )
                refreshOrders(); startPolling(); syncFcmToken()
            } else {
                // Fall back to the first message of the first field under "errors"
                val msg = res.body()?.message
                    ?: res.errorBody()?.string()?.let { body ->
                        try {
                            // A body message takes priority over this parse. For
                            // {"errors":{"email":["taken"]}} the result is "taken". Malformed JSON
                            // or missing keys give null, which leads to the generic message.
                            val obj = JsonParser.parseString(body).asJsonObject
                            obj.getAsJsonObject("errors")
                                ?.entrySet()?.firstOrNull()
                                ?.value?.asJsonArray?.firstOrNull()?.asString
                        } catch (_: Exception) { null }
                    }
                    ?: "Não foi possível criar a conta."
                _ui.value = _ui.value.copy(registering = false, regError = msg)
            }
        } catch (_: SocketTimeoutException) {
            // This catch must stay before the generic Exception catch so that timeouts get their
            // own message.
            _ui.value = _ui.value.copy(registering = false, regError = "Loja não respondeu — tenta de novo.")
        } catch (_: Exception) {
            _ui.value = _ui.value.copy(registering = false, regError = "Sem conexão — confere a internet e tenta de novo.")
        }
}

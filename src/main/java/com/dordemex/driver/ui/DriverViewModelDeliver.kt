/*
 * Sends one order's delivery. With a signature file, it posts a multipart request holding the PNG
 * and the payment flag as "1" or "0". Without one, it posts a DeliverRequest holding the flag and
 * the code, so the code is only sent on that path.
 */
package com.dordemex.driver.ui

import com.dordemex.driver.data.DeliverRequest
import com.dordemex.driver.data.OrderResponse
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

internal suspend fun DriverViewModel.deliver(
    signatureFile: File?,
    id: Long,
    paymentReceived: Boolean,
    code: String,
): Response<OrderResponse> {
    return if (signatureFile != null) {
        val part = MultipartBody.Part.createFormData(
            "signature", signatureFile.name,
            signatureFile.asRequestBody("image/png".toMediaType())
        )
        val res = api.deliverWithSignature(
            bearer(), id, part,
            (if (paymentReceived) "1" else "0").toRequestBody("text/plain".toMediaType())
        )
        // The file is deleted once the request returns, whether or not it succeeded; if the call
        // throws, this line is not reached and the file stays.
        signatureFile.delete()
        res
    } else {
        api.deliver(bearer(), id, DeliverRequest(paymentReceived = paymentReceived, code = code))
    }
}

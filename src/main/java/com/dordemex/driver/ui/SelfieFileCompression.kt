/*
 * Sends a selfie Uri through the same compressToCache call as documents.
 */
package com.dordemex.driver.ui

import android.net.Uri

import java.io.File

internal suspend fun DriverViewModel.compressSelfieFile(uri: Uri): File? = compressToCache(uri)

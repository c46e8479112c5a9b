/*
 * Compresses a proof image from a Uri by delegating to compressToCache.
 */
package com.dordemex.driver.ui

import android.net.Uri
import java.io.File

internal suspend fun DriverViewModel.compressProofFile(uri: Uri): File? = compressToCache(uri)

/*
 * Passes the document Uri to compressToCache and returns its File, or null.
 */
package com.dordemex.driver.ui

import android.net.Uri

import java.io.File

internal suspend fun DriverViewModel.compressDocFile(uri: Uri): File? = compressToCache(uri)

package com.dordemex.driver.data

/** Resposta da candidatura — `application` pode vir null. */
data class ApplicationResponse(
    val application: ApplicationInfo?
)

package com.dordemex.driver.data

/** Token FCM do aparelho, registrado para receber push. */
data class DeviceRequest(val token: String)

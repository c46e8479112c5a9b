package com.dordemex.driver.data

/** Posição do entregador enviada pelo TrackingService. */
data class LocationRequest(val lat: Double, val lng: Double)

/*
 * Sealed event type whose one case, RequireUpdate, carries no data.
 */
package com.dordemex.driver.ui

/**
 * Being sealed, a when over AppEvent can be exhaustive without else.
 */
sealed class AppEvent {
    data object RequireUpdate : AppEvent()
}

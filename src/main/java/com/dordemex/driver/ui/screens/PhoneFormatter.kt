/*
 * Function object that passes each input string to formatPhone and returns its result.
 */
package com.dordemex.driver.ui.screens

internal object PhoneFormatter : (String) -> String {
    override fun invoke(v: String) = formatPhone(v)
}

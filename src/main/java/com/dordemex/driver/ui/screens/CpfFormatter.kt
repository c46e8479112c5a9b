/*
 * Function object that passes each input string to formatCpf and returns its result.
 */
package com.dordemex.driver.ui.screens

internal object CpfFormatter : (String) -> String {
    override fun invoke(v: String) = formatCpf(v)
}

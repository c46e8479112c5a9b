/*
 * Visual transformation that keeps at most 11 digits of the field text and formats them with the
 * given mask. It maps cursor offsets between the raw digits and the formatted output by counting
 * digits.
 */
package com.dordemex.driver.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Adaptador: String -> visual formatada (o onChange do campo continua recebendo valor "cru"). */
internal class DigitMask(private val mask: (String) -> String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Non-digits are dropped, and digits past the eleventh are not shown.
        val raw = text.text.filter { it.isDigit() }.take(11)
        val out = mask(raw)
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Posiciona o cursor depois do offset-ésimo dígito do texto formatado.
                var digits = 0
                var i = 0
                // Scans until offset digits, capped at the raw length, have been passed; with out
                // "123.4" and offset 4 it returns 5.
                while (i < out.length && digits < offset.coerceAtMost(raw.length)) {
                    if (out[i].isDigit()) digits++
                    i++
                }
                return i
            }

            // Counts the digits in the first offset formatted characters.
            override fun transformedToOriginal(offset: Int): Int =
                out.take(offset.coerceAtMost(out.length)).count { it.isDigit() }
        }
        return TransformedText(AnnotatedString(out), mapping)
    }
}

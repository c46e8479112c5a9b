/*
 * Unit-tests UI helpers outside any screen: FinishStopState, SignaturePad, and the CPF and phone
 * digit masks. FinishStopState is driven the way a stop sheet would drive it: writing codes,
 * toggling signature mode and feeding in per-order results. The pad is checked before and after
 * ink, and its exports are decoded to read their sizes. NATIVE graphics mode makes the bitmaps
 * really encode and decode.
 */
package com.dordemex.driver.ui.components

import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.dordemex.driver.data.DriverOrder
import com.dordemex.driver.ui.screens.CpfFormatter
import com.dordemex.driver.ui.screens.DigitMask
import com.dordemex.driver.ui.screens.PhoneFormatter
import com.dordemex.driver.ui.screens.formatCpf
import com.dordemex.driver.ui.screens.formatPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComponentRulesTest {

    private fun order(id: Long) = DriverOrder(
        id, "#$id", status = "delivering", deliveryType = null, customerId = 1, storefrontCustomerId = null,
        customerName = null, customerPhone = null, customerAddress = null, paymentMethod = null,
        paymentStatus = null, cashReceived = null, changeAmount = null, notes = null, scheduledFor = null,
        createdAt = null, deliveredAt = null,
    )

    @Test
    fun finishStopNeedsEveryPendingPinAndClosesWhenAllAreDone() {
        // Order 3 starts as done, so only orders 1 and 2 are pending.
        val state = FinishStopState(listOf(order(1), order(2), order(3)), initialDone = setOf(3))
        assertEquals(listOf(1L, 2L), state.pending.map { it.id })
        state.codes[1] = "1234"
        state.codes[2] = "567"
        // Every pending order needs its full code: a three-digit "567" is not enough, while the
        // four-digit "5678" is.
        assertFalse(state.ready)
        state.codes[2] = "5678"
        assertTrue(state.ready)
        state.useSignature = true
        // Signature mode ignores the codes and is ready only once the pad has ink.
        assertFalse("signature mode needs ink", state.ready)
        state.signature.start(Offset(1f, 1f))
        assertTrue(state.ready)
        state.useSignature = false

        // Returns false while any order failed. The success moves order 1 to done and removes its
        // code; the failure empties order 2's code and stores its error.
        assertFalse(state.applyResult(mapOf(1L to null, 2L to "PIN incorreto.")))
        assertEquals(setOf(1L, 3L), state.done)
        assertEquals("PIN incorreto.", state.errors[2])
        assertEquals("", state.codes[2])
        assertNull(state.codes[1])
        assertEquals(listOf(2L), state.pending.map { it.id })
        assertFalse(state.ready)
        assertTrue(state.applyResult(mapOf(2L to null)))
        assertTrue(state.pending.isEmpty())
        // With nothing pending, the state is not ready, so nothing is left to confirm.
        assertFalse(state.ready)
    }

    @Test
    fun signaturePadExportsOnlyWithInk() {
        val dir = ApplicationProvider.getApplicationContext<Context>().cacheDir
        val pad = SignaturePad()
        var changes = 0
        pad.onChange = { changes++ }
        // An empty pad exports nothing in either format.
        assertNull(pad.exportPng(dir, IntSize(300, 100)))
        assertNull(pad.serialize(300, 100, 400))
        pad.start(Offset(20f, 40f)); pad.add(Offset(20f, 40f)); pad.add(Offset(220f, 90f))
        // The repeated start point is not stored twice, which leaves one stroke of two points.
        assertEquals(listOf(2), pad.strokes().map { it.size })
        pad.end()
        assertFalse(pad.isEmpty)
        val png = pad.exportPng(dir, IntSize(300, 100))!!
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        png.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size, opts) }
        // The PNG is three times the 300 by 100 size passed in.
        assertEquals(900 to 300, opts.outWidth to opts.outHeight)
        val (jpeg, name) = pad.serialize(300, 100, 432)!!
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
        assertEquals("assinatura.jpg", name)
        // For a target width of 432, the JPEG comes out 432 by 132, and the file name is fixed.
        assertEquals(432 to 132, opts.outWidth to opts.outHeight)
        pad.clear()
        assertFalse(pad.hasInk)
        // At least three of the calls above notify onChange.
        assertTrue(changes >= 3)
    }

    @Test
    fun digitMasksFormatAndMapTheCursorOverDigits() {
        assertEquals("123.456.789-01", formatCpf("12345678901"))
        assertEquals("(11) 98765-4321", formatPhone("11987654321"))
        assertEquals("(11) 8765-4321", formatPhone("1187654321"))
        // Digits beyond the eleventh are dropped.
        val cpf = DigitMask(CpfFormatter).filter(AnnotatedString("123.456.789-0199"))
        assertEquals("123.456.789-01", cpf.text.text)
        assertEquals(0, cpf.offsetMapping.originalToTransformed(0))
        assertEquals(3, cpf.offsetMapping.originalToTransformed(3))
        // Original offset 4, after four digits, lands at 5 because a dot follows the third digit.
        // Offsets past the end clamp to 14, the masked length.
        assertEquals(5, cpf.offsetMapping.originalToTransformed(4))
        assertEquals(14, cpf.offsetMapping.originalToTransformed(20))
        assertEquals(4, cpf.offsetMapping.transformedToOriginal(5))
        // Transformed offsets past the end map to 11, the digits kept, not the 13 typed.
        assertEquals(11, cpf.offsetMapping.transformedToOriginal(99))
        val phone = DigitMask(PhoneFormatter).filter(AnnotatedString("11987"))
        // For a partial phone number, the end of the masked text maps to the count of digits
        // shown.
        assertEquals(phone.text.text.count { it.isDigit() }, phone.offsetMapping.transformedToOriginal(phone.text.length))
    }
}

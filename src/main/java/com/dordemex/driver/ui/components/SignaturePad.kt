package com.dordemex.driver.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.File
import java.io.FileOutputStream

/** Captura a assinatura como imagem (PNG) a partir dos traços desenhados no Compose. */
class SignaturePad {
    private val done = mutableStateListOf<List<Offset>>()
    private val live = mutableStateListOf<Offset>()

    val hasInk get() = done.isNotEmpty() || live.isNotEmpty()

    /**
     * Starting a stroke throws away any unfinished one that was never ended.
     */
    fun start(p: Offset) {
        live.clear(); live.add(p)
    }

    fun add(p: Offset) {
        // Identical consecutive points are skipped, so a finger held still adds nothing.
        if (live.lastOrNull() != p) live.add(p)
    }

    fun end() {
        if (live.isNotEmpty()) {
            // The list is copied because live is cleared right after.
            done.add(live.toList())
            live.clear()
        }
    }

    fun clear() {
        done.clear(); live.clear()
    }

    /**
     * The in-progress stroke is included, so an export before end() still captures it.
     */
    fun strokes(): List<List<Offset>> = done + listOfNotNull(live.takeIf { it.isNotEmpty() }?.toList())

    /**
     * Gera um PNG de 900x300 num Canvas nativo, escalando os traços do espaço
     * da tela (viewSize) para esse tamanho fixo.
     */
    fun exportPng(cacheDir: File, viewSize: IntSize): File? {
        if (!hasInk) return null
        val outW = 900
        val outH = 300
        val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        val paint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 9f
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // coerceAtLeast(1) avoids dividing by zero. A 1080x360 view gives sx=sy≈0.83, which also
        // scales strokeWidth 9 down to about 7.5px.
        val sx = outW.toFloat() / viewSize.width.coerceAtLeast(1)
        val sy = outH.toFloat() / viewSize.height.coerceAtLeast(1)
        c.save()
        c.scale(sx, sy)
        for (st in strokes()) {
            // A one-point stroke is drawn as a round dot.
            if (st.size == 1) {
                c.drawPoint(st[0].x, st[0].y, paint)
            } else {
                for (i in 1 until st.size) c.drawLine(st[i - 1].x, st[i - 1].y, st[i].x, st[i].y, paint)
            }
        }
        c.restore()
        val f = File(cacheDir, "signature_${System.currentTimeMillis()}.png")
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
        // Returns null if nothing was written.
        return f.takeIf { it.length() > 0 }
    }
}

/*
 * Records a signature as lists of touch points and renders them three ways. SignatureBox feeds
 * each pointer gesture into start, add and end, then redraws from strokes(). exportPng and
 * serialize rasterize the same points into images. Finished strokes live in done and the stroke
 * being drawn lives in live. Both are snapshot state lists, so the Canvas redraws as points
 * arrive. onChange fires on start, add and clear, but not on end.
 */
package com.dordemex.driver.ui.components

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordemex.driver.ui.theme.success
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Captura a assinatura como imagem (PNG) a partir dos traços desenhados no Compose.
 *
 * Pintor da assinatura em STROKES (listas de pontos) pra redimensionar sem perder o
 * traço. A assinatura vive em pixels FIXOS no tamanho capturado.
 * `serialize()` volta a imagem centralizada em JPEG (qualidade 80).
 */
class SignaturePad {
    /**
     * Finished strokes, each a frozen copy of live. end only adds non-empty lists, so no entry is
     * ever empty.
     */
    private val done = mutableStateListOf<List<Offset>>()
    /**
     * Points of the stroke in progress; it is empty between gestures.
     */
    private val live = mutableStateListOf<Offset>()

    /** Todos os traços, inclusive o em andamento (visão de [strokes]). */
    private val strokes: List<List<Offset>> get() = strokes()

    /**
     * Because done never holds empty lists, isEmpty is true exactly when hasInk is false.
     */
    val isEmpty get() = strokes.isEmpty()
    val hasInk get() = done.isNotEmpty() || live.isNotEmpty()

    // avisado a cada mudança nos traços
    var onChange: (() -> Unit)? = null

    /**
     * Discards any unfinished points and begins a new stroke at p.
     */
    fun start(p: Offset) {
        live.clear(); live.add(p)
        onChange?.invoke()
    }

    fun add(p: Offset) {
        // A point equal to the previous one is skipped so a still finger adds no duplicates, but
        // onChange still fires.
        if (live.lastOrNull() != p) live.add(p)
        onChange?.invoke()
    }

    fun end() {
        // end without a preceding start does nothing.
        if (live.isNotEmpty()) {
            done.add(live.toList())
            live.clear()
        }
    }

    fun clear() {
        done.clear(); live.clear()
        onChange?.invoke()
    }

    /**
     * Builds a new list each call, so callers iterate a snapshot while live keeps changing.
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
        val c = android.graphics.Canvas(bmp)
        c.drawColor(android.graphics.Color.WHITE)
        val paint = Paint().apply {
            color = android.graphics.Color.BLACK
            strokeWidth = 9f
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Each axis is stretched separately: a 300x150 view gives sx = 3 and sy = 2.
        // coerceAtLeast(1) avoids dividing by zero before a size is reported.
        val sx = outW.toFloat() / viewSize.width.coerceAtLeast(1)
        val sy = outH.toFloat() / viewSize.height.coerceAtLeast(1)
        c.save()
        c.scale(sx, sy)
        for (st in strokes()) {
            // A tap leaves one point and no segments, so it is drawn as a dot.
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
        // Returns null when compress wrote nothing to the file.
        return f.takeIf { it.length() > 0 }
    }

    /**
     * Imagem centralizada nos traços, na largura [targetPx]. Devolve null se vazio ou em erro.
     */
    fun serialize(boxW: Int, boxH: Int, targetPx: Int): Pair<ByteArray, String>? {
        // Returns null when there is no ink or the given box size is not positive.
        if (!hasInk || boxW <= 0 || boxH <= 0) return null
        try {
            var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            // Finds the bounding box of every point in every stroke.
            for (s in strokes) for (p in s) {
                if (p.x < minX) minX = p.x
                if (p.y < minY) minY = p.y
                if (p.x > maxX) maxX = p.x
                if (p.y > maxY) maxY = p.y
            }
            val pad = 8f
            // Adds 8 px on each side so round caps at the edges are not cut off.
            minX -= pad; minY -= pad; maxX += pad; maxY += pad
            val cw = (maxX - minX).coerceAtLeast(1f)
            val ch = (maxY - minY).coerceAtLeast(1f)
            val outW = targetPx
            // Height keeps the box's aspect ratio. Points spanning x 10..190 and y 20..70 pad to
            // 196x66; with targetPx 600, outH = 600*66/196 = 202.
            val outH = ((outW * ch) / cw).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888) // transparente
            val canvas = android.graphics.Canvas(bmp)
            val sx = outW / cw; val sy = outH / ch
            val paint = Paint().apply {
                color = android.graphics.Color.BLACK
                // A 4 px view stroke is scaled to output pixels, which is about 12 px in the
                // example above.
                strokeWidth = 4f * sx
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                isAntiAlias = true
            }
            for (s in strokes) {
                if (s.size == 1) {
                    // A one-point path would draw nothing, so a tap becomes a filled circle of 3
                    // view px, scaled.
                    canvas.drawCircle((s[0].x - minX) * sx, (s[0].y - minY) * sy, 3f * sx,
                        Paint(paint).apply { style = Paint.Style.FILL })
                    continue
                }
                val path = Path()
                path.moveTo((s[0].x - minX) * sx, (s[0].y - minY) * sy)
                for (i in 1 until s.size) path.lineTo((s[i].x - minX) * sx, (s[i].y - minY) * sy)
                canvas.drawPath(path, paint)
            }
            val b = ByteArrayOutputStream()
            // Compressed at quality 80; the caller gets the bytes with a fixed file name.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, b)
            bmp.recycle()
            return b.toByteArray() to "assinatura.jpg"
        } catch (_: Exception) { return null }
    }
}

/** Caixa da assinatura com pintura touch e botão limpar. */
@Composable
fun SignatureBox(signature: SignaturePad, onSize: (IntSize) -> Unit, kept: Boolean = false,
                 onStartDraw: () -> Unit = {}) {
    // onSizeChanged passes the pixel size out, since exportPng and serialize map view coordinates
    // with it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp))
            .onSizeChanged(onSize)
            .pointerInput(Unit) {
                // Each gesture consumes the first down, calls onStartDraw before start, then adds
                // positions until the pointer lifts. end runs once the loop exits.
                awaitEachGesture {
                    val down = awaitFirstDown(); down.consume()
                    onStartDraw()
                    signature.start(down.position)
                    while (true) {
                        val e = awaitPointerEvent(PointerEventPass.Main)
                        // Only the first change of each event is tracked; an event with no changes
                        // ends the stroke.
                        val c = e.changes.firstOrNull() ?: break
                        if (!c.pressed) break
                        c.consume(); signature.add(c.position)
                    }
                    signature.end()
                }
            },
    ) {
        // Reading strokes() here reads the snapshot lists, so every added point triggers a redraw.
        Canvas(Modifier.fillMaxSize()) {
            for (s in signature.strokes()) {
                if (s.size == 1) {
                    // PointMode.Polygon would draw no segment from one point, so single points use
                    // Points mode with a wider stroke.
                    drawPoints(s, PointMode.Points,
                        Color.Black, strokeWidth = 10f)
                    continue
                }
                // Polygon mode joins consecutive points as one open line.
                drawPoints(s, PointMode.Polygon,
                    Color.Black, strokeWidth = 5f,
                    cap = StrokeCap.Round)
            }
        }
        // The placeholder shows only while nothing is drawn, and kept adds a note under it.
        if (!signature.hasInk) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("assinatura", color = Color(0xFF9CA3AF), fontSize = 14.sp)
                if (kept) {
                    Spacer(Modifier.height(4.dp))
                    Text("✓ mantida do cadastro anterior", color = success, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        if (signature.hasInk) {
            // clear empties both lists and fires onChange, which also brings back the placeholder.
            Text("Limpar", Modifier.align(Alignment.TopEnd).padding(8.dp).clickable { signature.clear() },
                color = MaterialTheme.colorScheme.error, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Stand-in for the PDF viewer library (its served builds need a native PDF engine this host lacks).
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.RelativeLayout
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Reads a PDF, counts its pages and draws them as blank sheets stacked with the configured spacing.
 * A file that is no PDF or holds no page makes [Configurator.load] throw an [IOException].
 */
class PDFView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private var pageCount = 0
    private var spacingPx = 0
    private var tapListener: ((MotionEvent) -> Boolean)? = null
    private val pagePaint = Paint().apply { color = Color.WHITE }
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent) = tapListener?.invoke(e) ?: false
    })

    init {
        setWillNotDraw(false)
    }

    fun fromUri(uri: Uri) = Configurator { context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri") }

    fun fromFile(file: File) = Configurator { file.inputStream() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Pages in A4 proportions, as wide as the view.
        val pageHeight = width * 297f / 210f
        for (i in 0 until pageCount) {
            val top = i * (pageHeight + spacingPx)
            canvas.drawRect(0f, top, width.toFloat(), top + pageHeight, pagePaint)
        }
    }

    inner class Configurator internal constructor(private val open: () -> InputStream) {
        private var spacing = 0
        private var onLoad: ((Int) -> Unit)? = null
        private var onTap: ((MotionEvent) -> Boolean)? = null

        fun spacing(spacing: Int) = apply { this.spacing = spacing }

        fun onLoad(listener: (Int) -> Unit) = apply { onLoad = listener }

        fun onTap(listener: (MotionEvent) -> Boolean) = apply { onTap = listener }

        fun load() {
            val pages = countPages(open().use { it.readBytes() })
            spacingPx = spacing
            tapListener = onTap
            pageCount = pages
            invalidate()
            onLoad?.invoke(pages)
        }
    }

    private fun countPages(bytes: ByteArray): Int {
        val text = String(bytes, Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("Not a PDF document")
        val pages = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()
        if (pages == 0) throw IOException("The PDF document has no readable pages")
        return pages
    }
}

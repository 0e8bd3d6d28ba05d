// Stand-in for the PDF viewer library (its served builds need a native PDF engine this host lacks).
package com.github.barteksc.pdfviewer

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.RelativeLayout
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Reads a PDF and counts its pages; it draws nothing.
 * A file that is no PDF or holds no page makes [Configurator.load] throw an [IOException].
 */
class PDFView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    private var tapListener: ((MotionEvent) -> Boolean)? = null
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent) = tapListener?.invoke(e) ?: false
    })

    fun fromUri(uri: Uri) = Configurator { context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri") }

    fun fromFile(file: File) = Configurator { file.inputStream() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        return true
    }

    inner class Configurator internal constructor(private val open: () -> InputStream) {
        private var onLoad: ((Int) -> Unit)? = null
        private var onTap: ((MotionEvent) -> Boolean)? = null

        fun spacing(spacing: Int) = this

        fun onLoad(listener: (Int) -> Unit) = apply { onLoad = listener }

        fun onTap(listener: (MotionEvent) -> Boolean) = apply { onTap = listener }

        fun load() {
            val pages = countPages(open().use { it.readBytes() })
            tapListener = onTap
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

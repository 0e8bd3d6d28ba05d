/*
 * Builds a gray FrameLayout that stacks a PDFView, a small centered spinner and a supplied overlay
 * view, and hands it to a TransitionHelper with the host activity. Each public method posts its
 * work through UiThread.post. setUpLayout has to come before loadDocument, because loadDocument
 * only acts once pdfView has a parent, and setUpLayout is what gives it one. When the first load
 * completes, the spinner is hidden, the PDF is shown and onPdfRenderingFinished is invoked. Taps
 * on the PDF then fade the overlay out and back in.
 */
package com.fendator.capacitor.plugin.documentViewer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import ui.ProgressHelper
import ui.TransitionHelper
import ui.UiThread

class PdfViewContainer(
    private val hostActivity: Activity,
    private val overlayView: ImageOverlayView,
    private val onPdfRenderingFinished: () -> Unit
) {

    companion object Factory {
        fun create(
            hostActivity: Activity,
            overlayView: ImageOverlayView,
            onPdfRenderingFinished: () -> Unit
        ): PdfViewContainer {
            return PdfViewContainer(hostActivity, overlayView, onPdfRenderingFinished)
        }
    }

    /**
     * Created at construction but only added to the container by setUpLayout.
     */
    private val pdfView = PDFView(hostActivity, null)
    private val progressBar = ProgressBar(hostActivity, null, android.R.attr.progressBarStyleSmall)
    private val container = FrameLayout(hostActivity)
    private val transitionHelper = TransitionHelper(true)
    /**
     * Starts true because the overlay is added visible; only toggleOverlay flips it.
     */
    private var overlayVisible = true

    fun release() {
        UiThread.post {
            DocumentPresenter.log("")

            transitionHelper.reset()
        }
    }

    /**
     * A null source or a pdfView not yet in the container loads nothing, so neither the spinner
     * hiding nor onPdfRenderingFinished ever happens.
     */
    fun loadDocument(source: DocumentPresenter.Source?) {
        UiThread.post {
            if (pdfView.parent != null) {
                source?.let {
                    // Both branches yield the same configurator, so the 5-unit page spacing and
                    // the load and tap handlers apply whether the source is a Uri or a File.
                    when (it) {
                        is DocumentPresenter.Source.Uri ->
                            pdfView.fromUri(it.value)
                        is DocumentPresenter.Source.File ->
                            pdfView.fromFile(it.value)
                    }.spacing(5)
                        .onLoad(::onPageLoaded)
                        .onTap(::onPdfTapped)
                        .load()
                }
            }
        }
    }

    fun setUpLayout() {
        UiThread.post {
            container.setBackgroundColor(Color.GRAY)
            container.addView(pdfView)
            pdfView.apply {
                // The gray container shows around and between pages.
                setBackgroundColor(Color.TRANSPARENT)
                gravity = Gravity.CENTER
                // Kept invisible until onPageLoaded, so only the gray background and the spinner
                // show while loading.
                visibility = View.INVISIBLE
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // The listener removes itself on detach; attaching does nothing.
                val listener = object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {

                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        v.removeOnAttachStateChangeListener(this)
                    }
                }
                addOnAttachStateChangeListener(listener)
            }

            container.addView(progressBar)
            progressBar.apply {
                isIndeterminate = true
                visibility = View.VISIBLE
                val layoutParams =
                    FrameLayout.LayoutParams(80, 80)
                layoutParams.setMargins(
                    40,
                    40,
                    40,
                    40
                )
                layoutParams.gravity = Gravity.CENTER
                setLayoutParams(layoutParams)
            }

            // Added last, so it draws above both the PDF and the spinner.
            container.addView(overlayView)

            transitionHelper.attach(container, hostActivity)
        }
    }

    /**
     * The library's load callback passes a count here, which is not used; this is what reveals the
     * view and notifies the owner.
     */
    private fun onPageLoaded(page: Int) {
        ProgressHelper.hide(progressBar)
        pdfView.visibility = View.VISIBLE
        onPdfRenderingFinished()
    }

    private fun onPdfTapped(ev: MotionEvent): Boolean {
        toggleOverlay()
        // Returning true marks the tap as handled.
        return true
    }

    /**
     * Each tap inverts overlayVisible first, so a second tap during a fade sees the new state and
     * starts the opposite animation.
     */
    private fun toggleOverlay() {
        UiThread.post {
            if (overlayVisible) {
                overlayVisible = false
                transitionHelper.hide()
                // Fades to transparent over 300 ms, then hides the overlay fully only if it is
                // still meant to be hidden.
                overlayView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // A tap during the fade cancels it and shows the overlay again.
                            if (!overlayVisible) overlayView.visibility = View.GONE
                        }
                    })
            } else {
                overlayVisible = true
                transitionHelper.show()
                overlayView.visibility = View.VISIBLE
                // Made VISIBLE before fading in from whatever alpha it has; clearing the listener
                // stops the hide callback from firing at the end of this fade.
                overlayView.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setListener(null)
            }
        }
    }
}

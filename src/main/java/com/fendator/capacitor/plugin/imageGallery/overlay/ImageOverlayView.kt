/*
 * Builds a horizontal bar with a close button on the left and, when enabled, a download button on
 * the right. Each button calls the lambda it was given.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

/**
 * The bar at the top of a full-screen viewer: a close control and, when [downloadEnabled], a control
 * that saves or shares the shown file.
 */
class ImageOverlayView(
    context: Context,
    downloadEnabled: Boolean,
    onClose: () -> Unit,
    onDownload: () -> Unit
) : LinearLayout(context) {

    init {
        orientation = HORIZONTAL
        // Black at alpha 160 of 255, so the content shows through.
        setBackgroundColor(Color.argb(160, 0, 0, 0))
        // These layout params pin the bar to the top of a FrameLayout parent.
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP
        )
        addView(button(android.R.drawable.ic_menu_close_clear_cancel, "Close", onClose))
        // A weight-1 spacer fills the middle and pushes the download button to the far end.
        addView(View(context), LayoutParams(0, 0, 1f))
        if (downloadEnabled) {
            addView(button(android.R.drawable.ic_menu_save, "Download", onDownload))
        }
    }

    private fun button(icon: Int, label: String, action: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        setBackgroundColor(Color.TRANSPARENT)
        contentDescription = label
        setOnClickListener { action() }
    }
}

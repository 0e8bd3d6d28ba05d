package com.fendator.capacitor.plugin.filePicker

import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Bridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Receives the index of the option chosen in the bottom sheet. */
fun interface ResultCallback {
    fun onResult(index: Int)
}

/** Told when the bottom sheet is dismissed without a choice. */
fun interface DismissCallback {
    fun onDismiss()
}

/** Runs [block] on the main thread for as long as the bridge's activity lives. */
fun observeFilePickerActions(bridge: Bridge, block: suspend CoroutineScope.() -> Unit): Job =
    bridge.activity.lifecycleScope.launch(block = block)

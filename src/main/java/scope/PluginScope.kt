package scope

import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Plugin
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The dispatcher a plugin's coroutine runs on. */
typealias PluginDispatcher = CoroutineDispatcher

/**
 * Runs [block] in the scope of the plugin's activity, so it is cancelled when the activity is destroyed; without a
 * [dispatcher] it runs on the main thread.
 */
fun launchInScope(plugin: Plugin, dispatcher: PluginDispatcher?, block: suspend CoroutineScope.() -> Unit): Job =
    plugin.activity.lifecycleScope.launch(dispatcher ?: EmptyCoroutineContext, block = block)

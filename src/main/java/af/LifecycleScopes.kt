package af

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object LifecycleScopes {
    /** Runs [block] on the main thread while [owner] (by default the plugin's activity) lives. */
    fun launch(plugin: Plugin, owner: LifecycleOwner?, block: suspend CoroutineScope.() -> Unit): Job =
        (owner ?: plugin.activity).lifecycleScope.launch(block = block)
}

package debug

import android.content.Context
import com.fendator.capacitor.app.App

/** Sets up the debug logger that sends its lines to the app's log component. */
class DebugLogInitializer {

    fun init(context: Context) {
        val app = context.applicationContext as App
        app.debugLog = DebugApi(app.component)
    }
}

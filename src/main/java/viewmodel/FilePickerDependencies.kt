package viewmodel

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import app.files.DefaultFileStore
import com.getcapacitor.Bridge
import com.getcapacitor.FileUtils
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher

/** Builds what [FilePickerViewModel] needs from Android. */
object FilePickerDependencies {

    /**
     * Picked and captured files go to the app's cache, shared through the manifest's FileProvider;
     * copies are made on the bridge's plugin thread.
     */
    fun fileStorage(bridge: Bridge): FileStorage {
        val context = bridge.context
        return FileStorage(
            dispatcher = Executor { bridge.execute(it) }.asCoroutineDispatcher(),
            store = DefaultFileStore(),
            directory = File(context.cacheDir, "picked"),
            contentUri = { FileProvider.getUriForFile(context, context.packageName + ".fileprovider", it) },
            webPath = { FileUtils.getPortablePath(context, bridge.localUrl, Uri.fromFile(it)) }
        )
    }

    fun contentResolver(context: Context): ContentResolver = context.contentResolver
}

package viewmodel

import android.net.Uri
import app.files.FileStore
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineDispatcher

/**
 * The folder in app storage that picked and captured files go to, with the addresses under
 * which other apps ([contentUri]) and the web view ([webPath]) reach its files, and the
 * [dispatcher] that copying into it runs on.
 */
class FileStorage(
    val dispatcher: CoroutineDispatcher,
    private val store: FileStore,
    private val directory: File,
    val contentUri: (File) -> Uri,
    val webPath: (File) -> String
) {
    /** Copies [input] into the file [name] (its last path segment) in the folder. */
    fun save(name: String, input: InputStream): File {
        directory.mkdirs()
        val file = store.resolve(directory, name.substringAfterLast('/'))
        store.openOutputStream(file).use { input.copyTo(it) }
        return file
    }

    /** Creates a new empty file named [name] in the folder. */
    fun create(name: String): File = store.writeBytes(ByteArray(0), directory, name)
}

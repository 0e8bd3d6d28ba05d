/*
 * Writes a byte array to a named file under a parent directory, with writeBytes chaining resolve
 * and openOutputStream from this class.
 */
package app.files

import java.io.File
import java.io.FileOutputStream

/**
 * Default [FileStore] implementation backed by the platform [java.io] file APIs.
 */
class DefaultFileStore : FileStore {

    override fun writeBytes(content: ByteArray, parent: File, name: String): File {
        // Creates any missing parent directories; a false result is ignored, so failure shows up
        // when the stream opens.
        parent.mkdirs()
        val file = resolve(parent, name)
        // Use closes the stream even if write throws; an existing file is overwritten from the
        // start.
        openOutputStream(file).use { out -> out.write(content) }
        return file
    }

    override fun resolve(parent: File, name: String): File = File(parent, name)

    override fun fromPath(path: String): File = File(path)

    override fun openOutputStream(file: File): FileOutputStream = FileOutputStream(file)
}

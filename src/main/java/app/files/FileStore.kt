package app.files

import java.io.File
import java.io.OutputStream

/** Writes files into app storage. */
interface FileStore {
    /** Writes [content] to [name] in [parent] (created when missing) and returns the file. */
    fun writeBytes(content: ByteArray, parent: File, name: String): File

    fun resolve(parent: File, name: String): File

    fun fromPath(path: String): File

    fun openOutputStream(file: File): OutputStream
}

package filetypes

import android.content.Context
import android.net.Uri
import com.getcapacitor.Bridge

/**
 * Tells whether a document can be shown in-app: by its mime type, or by its name's extension when the
 * type is missing or generic. A content URI without a given type is asked of its provider.
 */
class FileTypeChecker private constructor(private val context: Context) {

    companion object {
        private const val PDF = "application/pdf"
        private var instance: FileTypeChecker? = null

        fun getInstance(bridge: Bridge): FileTypeChecker =
            instance ?: FileTypeChecker(bridge.context.applicationContext).also { instance = it }
    }

    fun check(url: String, mimeType: String?): FileTypeResult {
        val uri = Uri.parse(url)
        val type = (mimeType ?: if (uri.scheme == "content") context.contentResolver.getType(uri) else null)
            ?.substringBefore(';')?.trim()?.lowercase()
        val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()
        val generic = type.isNullOrEmpty() || type == "application/octet-stream"
        return if (type == PDF || (generic && extension == "pdf")) FileTypeResult.Viewable else FileTypeResult.External
    }
}

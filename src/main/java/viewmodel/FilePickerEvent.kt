package viewmodel

import android.net.Uri

/** What the plugin tells [FilePickerViewModel]: the web app's request and Android's answers. */
sealed interface FilePickerEvent {

    /** `pickFiles` was called with these options (null when absent). */
    data class PickRequested(
        val requestedFileType: String?,
        val source: String?,
        val limit: Int?,
        val promptLabelHeader: String?,
        val promptLabelPick: String?,
        val promptLabelRecord: String?
    ) : FilePickerEvent

    /** A picker returned; null or no entries when it was cancelled. */
    data class FilesPicked(val uris: List<Uri?>, val allowMultiple: Boolean = true) : FilePickerEvent

    /** The camera app returned; [success] tells whether it wrote the capture. */
    data class CaptureResult(val success: Boolean) : FilePickerEvent

    data object PermissionGranted : FilePickerEvent

    data object PermissionDenied : FilePickerEvent

    /** Answers of the prompt sheet. */
    sealed interface Prompt : FilePickerEvent {
        data object Dismissed : Prompt
    }
}

/** The prompt's "pick" option was chosen. */
data object PickFromLibrary : FilePickerEvent.Prompt

/** The prompt's "record" option was chosen. */
data object RecordFromCamera : FilePickerEvent.Prompt

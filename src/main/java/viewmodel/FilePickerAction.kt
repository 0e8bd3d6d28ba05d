package viewmodel

import android.net.Uri
import media.MediaType

/** What [FilePickerViewModel] asks the plugin to do. */
sealed interface FilePickerAction {

    /** Nothing to do. */
    data object Idle : FilePickerAction

    /** Show the bottom sheet offering to pick from the library or record with the camera. */
    data class ShowMediaPickPrompt(val header: String, val pickLabel: String, val recordLabel: String) : FilePickerAction
}

data object RequestCameraPermission : FilePickerAction

/** Start the camera app, which writes the photo or video to [uri]. */
data class LaunchCamera(val mediaType: MediaType, val uri: Uri) : FilePickerAction

/** Open the photo picker for up to [limit] items of [mediaType]. */
data class PickMedia(val mediaType: MediaType, val limit: Int) : FilePickerAction

/** Open the document picker for [mimeTypes]. */
class PickFiles(val mimeTypes: Array<String>) : FilePickerAction

/** Resolve the call with [files]. */
data class ReportFiles(val files: List<PickedFile>) : FilePickerAction

/** Reject the call with [message]. */
data class Reject(val message: String) : FilePickerAction

/** A file in app storage, as reported to the web app. */
data class PickedFile(val path: String, val webPath: String, val name: String, val mimeType: String)

package viewmodel

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.MediaType
import java.io.File

/**
 * Rules of `pickFiles`: `requestedFileType` "image" or "video" picks media, anything else picks a
 * file in the document picker. Media come from `source` "library" (the photo picker, several items
 * when `limit` is above 1), "camera" (a new photo or video, after the CAMERA permission) or, for
 * any other source, a prompt offering both. Picked content is copied into app storage; the call
 * ends in [ReportFiles] (an empty list when a picker returns nothing) or [Reject] (prompt dismissed,
 * no camera, permission denied, capture cancelled or failed).
 */
class FilePickerViewModel(
    private val cameraAvailable: Boolean,
    private val fileStorage: FileStorage,
    private val contentResolver: ContentResolver
) {
    private val actions = Channel<FilePickerAction>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Media type of the current request; null when it asks for other files. */
    private var mediaType: MediaType? = null
    private var limit = 1
    private var capture: File? = null

    fun actions(): Flow<FilePickerAction> = actions.receiveAsFlow()

    fun submit(event: FilePickerEvent) {
        if (event is FilePickerEvent.FilesPicked) {
            val uris = event.uris.filterNotNull().let { if (event.allowMultiple) it else it.take(1) }
            scope.launch { actions.send(withContext(fileStorage.dispatcher) { copy(uris) }) }
        } else {
            actions.trySend(handle(event))
        }
    }

    private fun handle(event: FilePickerEvent): FilePickerAction = when (event) {
        is FilePickerEvent.PickRequested -> {
            mediaType = when (event.requestedFileType) {
                "image" -> MediaType.IMAGE
                "video" -> MediaType.VIDEO
                else -> null
            }
            limit = event.limit ?: 1
            capture = null
            val type = mediaType
            when {
                type == null -> PickFiles(arrayOf("*/*"))
                event.source == SOURCE_LIBRARY -> PickMedia(type, limit)
                event.source == SOURCE_CAMERA -> openCamera()
                else -> FilePickerAction.ShowMediaPickPrompt(
                    header = event.promptLabelHeader ?: DEFAULT_HEADER,
                    pickLabel = event.promptLabelPick ?: DEFAULT_PICK,
                    recordLabel = event.promptLabelRecord ?: DEFAULT_RECORD
                )
            }
        }
        is PickFromLibrary -> mediaType?.let { PickMedia(it, limit) } ?: FilePickerAction.Idle
        is RecordFromCamera -> openCamera()
        is FilePickerEvent.Prompt.Dismissed -> Reject("The prompt was dismissed")
        is FilePickerEvent.PermissionDenied -> Reject("Camera permission denied")
        is FilePickerEvent.PermissionGranted -> mediaType?.let { type ->
            val file = fileStorage.create(
                "capture_" + System.currentTimeMillis() + if (type == MediaType.IMAGE) ".jpg" else ".mp4"
            )
            capture = file
            LaunchCamera(type, fileStorage.contentUri(file))
        } ?: FilePickerAction.Idle
        is FilePickerEvent.CaptureResult -> capture?.let { file ->
            capture = null
            if (event.success) {
                ReportFiles(listOf(describe(file, if (mediaType == MediaType.IMAGE) "image/jpeg" else "video/mp4")))
            } else {
                file.delete()
                Reject("Capture was cancelled or failed")
            }
        } ?: FilePickerAction.Idle
        is FilePickerEvent.FilesPicked -> FilePickerAction.Idle
    }

    private fun openCamera(): FilePickerAction =
        if (cameraAvailable) RequestCameraPermission else Reject("No camera available on this device")

    /** Copies each picked document into app storage. */
    private fun copy(uris: List<Uri>): FilePickerAction = try {
        ReportFiles(uris.map { uri ->
            val input = contentResolver.openInputStream(uri) ?: error("cannot open $uri")
            val file = input.use { fileStorage.save(displayName(uri), it) }
            describe(file, contentResolver.getType(uri) ?: "application/octet-stream")
        })
    } catch (e: Exception) {
        Reject("Could not copy the picked file: " + e.message)
    }

    private fun displayName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"

    private fun describe(file: File, mimeType: String) =
        PickedFile(file.absolutePath, fileStorage.webPath(file), file.name, mimeType)

    private companion object {
        const val SOURCE_LIBRARY = "library"
        const val SOURCE_CAMERA = "camera"
        const val DEFAULT_HEADER = "Choose a source"
        const val DEFAULT_PICK = "Pick from library"
        const val DEFAULT_RECORD = "Record with camera"
    }
}

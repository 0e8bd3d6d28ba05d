/*
 * Lets JavaScript pick files or media, or take a photo or video, through a loop between the plugin
 * and a FilePickerViewModel. pickFiles saves the call and submits a PickRequested event. The view
 * model emits FilePickerAction values, which are collected in load and applied by performUiAction:
 * a bottom prompt, a permission request, or a camera or picker launch. Launcher results, prompt
 * choices and the permission callback go back into the view model as events. This continues until
 * a ReportFiles or Reject action settles savedLastCall, the single call these steps share. The
 * launchers are registered once in load, so each is null before that.
 */
package com.fendator.capacitor.plugin.filePicker

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.CaptureVideo
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.TakePicture
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.PermissionState
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import media.MediaType
import contract.PickFilesContract
import dialog.BottomDialogFragment
import viewmodel.FilePickerAction
import viewmodel.FilePickerDependencies
import viewmodel.FilePickerEvent
import viewmodel.FilePickerViewModel
import viewmodel.LaunchCamera
import viewmodel.PickFiles
import viewmodel.PickMedia
import viewmodel.PickFromLibrary
import viewmodel.RecordFromCamera
import viewmodel.ReportFiles
import viewmodel.Reject
import viewmodel.RequestCameraPermission

/**
 * The alias declared here is what requestPermission and getPermissionState later refer to.
 */
@CapacitorPlugin(
    name = "FendatorFilePicker",
    permissions = [
        Permission(
            alias = FendatorFilePicker.PERMISSION_CAMERA,
            strings = [Manifest.permission.CAMERA]
        )
    ]
)
class FendatorFilePicker : Plugin() {

    companion object {
        const val PERMISSION_CAMERA = "permissionCamera"
        const val CAMERA_CALLBACK_FUNCTION_NAME = "cameraPermissionCallback"

        const val KEY_SOURCE = "source"
        const val KEY_LIMIT = "limit"
        const val KEY_FILE_TYPE = "requestedFileType"
        const val KEY_LABEL_HEADER = "promptLabelHeader"
        const val KEY_LABEL_PICK = "promptLabelPick"
        const val KEY_LABEL_RECORD = "promptLabelRecord"

        const val OUT_KEY_FILES = "files"
        const val OUT_KEY_NAME = "name"
        const val OUT_KEY_MIME_TYPE = "mimeType"
        const val OUT_KEY_PATH = "path"
        const val OUT_KEY_WEB_PATH = "webPath"

        /**
         * Tag under which the prompt fragment is shown.
         */
        const val ACTION_SHEET_ID = "capacitorModalsActionSheet"
    }

    private var pickMediaItemLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null
    private var pickFilesLauncher: ActivityResultLauncher<Array<String>>? = null
    private var takePictureLauncher: ActivityResultLauncher<Uri>? = null
    private var takeVideoLauncher: ActivityResultLauncher<Uri>? = null

    /**
     * Camera availability is read once, when the view model is first needed.
     */
    private val viewModel: FilePickerViewModel by lazy {
        FilePickerViewModel(
            cameraAvailable = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY),
            fileStorage = FilePickerDependencies.fileStorage(bridge),
            contentResolver = FilePickerDependencies.contentResolver(context)
        )
    }
    /**
     * One fragment instance is reused, and its title and options are reset for every prompt.
     */
    private val bottomDialogFragment: BottomDialogFragment by lazy {
        BottomDialogFragment()
    }

    /**
     * Capacitor calls this by name, matching CAMERA_CALLBACK_FUNCTION_NAME. Any state other than
     * GRANTED is reported to the view model as denied.
     */
    @PermissionCallback
    fun cameraPermissionCallback(call: PluginCall) {
        viewModel.submit(
            when (getPermissionState(PERMISSION_CAMERA)) {
                PermissionState.GRANTED -> FilePickerEvent.PermissionGranted
                else -> FilePickerEvent.PermissionDenied
            }
        )
    }

    override fun load() {
        super.load()

        // The single-item picker gives a nullable Uri, which is null when nothing is chosen; it is
        // still wrapped as a one-element list.
        pickMediaItemLauncher = bridge.registerForActivityResult(PickVisualMedia()) { uri ->
            viewModel.submit(FilePickerEvent.FilesPicked(listOf(uri)))
        }
        // Results from the document picker are reported with allowMultiple set to false.
        pickFilesLauncher = bridge.registerForActivityResult(PickFilesContract()) { uris ->
            viewModel.submit(FilePickerEvent.FilesPicked(uris, allowMultiple = false))
        }
        // Both capture contracts report only success; the captured file is written to the uri that
        // was passed at launch.
        takePictureLauncher = bridge.registerForActivityResult(TakePicture()) { success ->
            viewModel.submit(FilePickerEvent.CaptureResult(success))
        }
        takeVideoLauncher = bridge.registerForActivityResult(CaptureVideo()) { success ->
            viewModel.submit(FilePickerEvent.CaptureResult(success))
        }

        // Every action the view model emits is routed to performUiAction.
        observeFilePickerActions(bridge) {
            viewModel.actions().collect { performUiAction(it) }
        }
    }

    /**
     * Handles UI related actions
     */
    fun performUiAction(action: FilePickerAction) {
        when (action) {
            is FilePickerAction.Idle -> {
                // we do nothing for no action, simply wait for the next action from viewModel
            }
            is FilePickerAction.ShowMediaPickPrompt -> {
                showMediaPickPrompt(
                    header = action.header,
                    pickLabel = action.pickLabel,
                    recordLabel = action.recordLabel,
                    dismissedCallback = {
                        viewModel.submit(FilePickerEvent.Prompt.Dismissed)
                    },
                    selectionCallback = { index ->
                        when (index) {
                            // Index 0 is the pick label and 1 the record label, following the list
                            // order in showMediaPickPrompt; any other index submits nothing.
                            0 -> viewModel.submit(PickFromLibrary)
                            1 -> viewModel.submit(RecordFromCamera)
                        }
                    }
                )
            }
            is RequestCameraPermission -> {
                // The request is tied to savedLastCall, and its outcome comes back through
                // cameraPermissionCallback.
                requestPermission(arrayOf(PERMISSION_CAMERA), savedLastCall, CAMERA_CALLBACK_FUNCTION_NAME)
            }
            is LaunchCamera -> {
                when (action.mediaType) {
                    // If load has not run, the launcher is null and nothing is launched.
                    MediaType.IMAGE -> takePictureLauncher?.launch(action.uri)
                    MediaType.VIDEO -> takeVideoLauncher?.launch(action.uri)
                }
            }
            is PickMedia -> {
                // A limit above 1 registers a multi-select launcher keyed on the call's id; for
                // example, limit 3 gives PickMultipleVisualMedia(3). A limit of 1 or less uses the
                // single-item launcher from load. The multi-select one is released once its
                // result is in.
                var multiPickMediaLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null
                multiPickMediaLauncher =
                    if (action.limit > 1) {
                        activity.activityResultRegistry.register(
                            savedLastCall.callbackId,
                            PickMultipleVisualMedia(action.limit)
                        ) { uris ->
                            multiPickMediaLauncher?.unregister()
                            viewModel.submit(FilePickerEvent.FilesPicked(uris))
                        }
                    } else {
                        null
                    }

                (multiPickMediaLauncher ?: pickMediaItemLauncher)
                    ?.launch(
                        PickVisualMediaRequest(
                            when (action.mediaType) {
                                // The media type chooses the picker's filter, so only images or
                                // only videos can be selected.
                                MediaType.IMAGE -> PickVisualMedia.ImageOnly
                                MediaType.VIDEO -> PickVisualMedia.VideoOnly
                            }
                        )
                    )
            }

            is PickFiles -> {
                // The MIME type array is passed unchanged to PickFilesContract.
                pickFilesLauncher?.launch(action.mimeTypes)
            }
            is ReportFiles -> {
                // Each file becomes an object with path, webPath, name and mimeType. For example,
                // two files resolve as { files: [ {...}, {...} ] }.
                val files = JSArray()
                action.files.forEach { item ->
                    files.put(JSObject().apply {
                        put(OUT_KEY_PATH, item.path)
                        put(OUT_KEY_WEB_PATH, item.webPath)
                        put(OUT_KEY_NAME, item.name)
                        put(OUT_KEY_MIME_TYPE, item.mimeType)
                    })
                }
                val result = JSObject().apply {
                    put(OUT_KEY_FILES, files)
                }
                savedLastCall.resolve(result)
            }
            is Reject -> {
                // The rejection message comes from the view model's action.
                savedLastCall.reject(action.message)
            }
        }
    }

    @PluginMethod
    fun pickFiles(call: PluginCall) {
        // Capacitor keeps only the latest saved call, so a second pickFiles before the first
        // settles takes over savedLastCall.
        saveCall(call)
        // Options are passed exactly as read and are null when absent; the view model decides on
        // defaults and validation.
        viewModel.submit(
            FilePickerEvent.PickRequested(
                requestedFileType = call.getString(KEY_FILE_TYPE),
                source = call.getString(KEY_SOURCE),
                limit = call.getInt(KEY_LIMIT),
                promptLabelHeader = call.getString(KEY_LABEL_HEADER),
                promptLabelPick = call.getString(KEY_LABEL_PICK),
                promptLabelRecord = call.getString(KEY_LABEL_RECORD)
            )
        )
    }

    /**
     * This public wrapper lets performUiAction reach Capacitor's permission request.
     */
    fun requestPermission(
        aliases: Array<String>,
        call: PluginCall,
        callbackName: String
    ) {
        requestPermissionForAliases(aliases, call, callbackName)
    }

    /**
     * The option order, pick and then record, fixes the indices that selectionCallback receives.
     */
    private fun showMediaPickPrompt(
        header: String,
        pickLabel: String,
        recordLabel: String,
        dismissedCallback: () -> Unit,
        selectionCallback: (Int) -> Unit
    ) {
        bottomDialogFragment.apply {
            setTitle(header)
            setOptions(
                listOf(pickLabel, recordLabel),
                ResultCallback(selectionCallback),
                DismissCallback(dismissedCallback)
            )
        }

        // With no activity the dialog is not shown, and neither callback fires.
        activity?.let {
            bottomDialogFragment.show(
                it.supportFragmentManager,
                ACTION_SHEET_ID
            )
        }
    }

}

/*
 * Checks the file picker's three sources: the media library, the document picker and the camera,
 * plus the prompt sheet that chooses between them. Each test calls pickFiles, answers the activity
 * the plugin started through host.result, and then checks the files in the reply. Each returned
 * entry must point to a copy that holds the original content and must carry a webPath built from
 * the bridge's local url. Unless a test turns the camera feature on, the device has no camera.
 */
package com.fendator.capacitor.plugin.filePicker

import android.app.Activity.RESULT_CANCELED
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import example.BridgeHost
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FendatorFilePickerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started on first use, so a test can set device features first, as the camera test does.
     */
    private val host by lazy { BridgeHost.start() }

    /**
     * The more string is pasted into the JSON just after source, so it must start with a comma,
     * for example ,"limit":2.
     */
    private fun pick(type: String, source: String = "", more: String = "") =
        host.call("FendatorFilePicker.pickFiles", """{"requestedFileType":"$type","source":"$source"$more}""")

    /** A file of the device, outside the app's folders, that holds its own name. */
    private fun file(name: String) = File(app.cacheDir, name).apply { writeText(name) }

    /**
     * Turns the reply's files array into a list of its objects.
     */
    private fun files(r: BridgeHost.Reply) = r.data.getJSONArray("files").let { List(it.length(), it::getJSONObject) }

    private fun assertFile(f: JSONObject, name: String, mimeType: String, content: String = name) {
        // The path is the copy the plugin made, and its webPath must be the bridge's local url
        // plus "/_capacitor_file_" plus that path.
        val path = f.getString("path")
        assertEquals(listOf(name, mimeType, content, host.bridge.localUrl + "/_capacitor_file_" + path),
            listOf(f.getString("name"), f.getString("mimeType"), File(path).readText(), f.getString("webPath")))
    }

    /**
     * The prompt is a DialogFragment found under the plugin's action sheet tag.
     */
    private fun sheet() = host.activity.supportFragmentManager.findFragmentByTag(FendatorFilePicker.ACTION_SHEET_ID) as DialogFragment

    /**
     * Row 0 is the header and rows 1 and 2 are the pick and camera choices.
     */
    private fun row(i: Int) = (sheet().view as ViewGroup).getChildAt(i) as TextView

    /**
     * Clicks a row and then drains the host, so the action the choice starts has run.
     */
    private fun choose(i: Int) = row(i).performClick().also { host.drain() }

    @Test
    fun picksMediaFromTheLibrary() {
        // limit 2 must reach the picker as its maximum number of images.
        var r = pick("image", "library", ""","limit":2""")
        host.result(files = listOf(file("a.jpg"), file("b.jpg")),
            intent = host.next().also { assertEquals(2, it.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0)) })
        // The MIME type follows the .jpg ending.
        files(r).zip(listOf("a.jpg", "b.jpg")).forEach { (f, name) -> assertFile(f, name, "image/jpeg") }

        r = pick("image", "library")
        // A cancelled library pick resolves with an empty list, not an error.
        host.result(RESULT_CANCELED)
        assertEquals(0, files(r).size)
    }

    @Test
    fun picksOneOtherFile() {
        val r = pick("document")
        // The document picker is given two files but only the first is kept.
        host.result(files = listOf(file("x.pdf"), file("y.pdf")), intent = host.next().also { assertEquals(Intent.ACTION_OPEN_DOCUMENT, it.action) })
        assertFile(files(r).single(), "x.pdf", "application/pdf")
    }

    @Test
    fun capturesWithTheCamera() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        var r = pick("image", "camera")
        // Refusing the camera permission rejects the call.
        host.result(granted = false)
        assertEquals("Camera permission denied", r.error)

        r = pick("image", "camera")
        // The first result grants the permission, and the second answers the capture.
        host.result()
        host.result(files = listOf(file("photo")), intent = host.next().also { assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.action) })
        // The file named photo has no ending, so the name is read from the reply and the type is
        // still image/jpeg.
        files(r).single().let { assertFile(it, it.getString("name"), "image/jpeg", "photo") }

        r = pick("video", "camera")
        host.result(RESULT_CANCELED, intent = host.next().also { assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, it.action) })
        // A cancelled capture rejects the call, unlike a cancelled library pick.
        assertEquals("Capture was cancelled or failed", r.error)
    }

    @Test
    fun promptOffersPickAndRecord() {
        var r = pick("image", "prompt", ""","promptLabelHeader":"Add","promptLabelPick":"Gallery"""")
        // The third row, which was not set, falls back to "Record with camera".
        assertEquals(listOf("Add", "Gallery", "Record with camera"), (0..2).map { "${row(it).text}" })
        choose(1)
        host.result(files = listOf(file("p.jpg")))
        assertFile(files(r).single(), "p.jpg", "image/jpeg")

        // With no source given, the prompt is shown.
        r = pick("video")
        choose(2)
        // The camera row fails here because this test never turned the camera feature on.
        assertEquals("No camera available on this device", r.error)

        r = pick("video")
        // Cancelling the dialog rejects the pending call.
        sheet().dialog!!.cancel()
        host.drain()
        assertEquals("The prompt was dismissed", r.error)
    }
}

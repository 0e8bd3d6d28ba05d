package com.fendator.capacitor.plugin.filePicker

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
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
    private val host by lazy { BridgeHost.start() }

    private fun pick(type: String, source: String = "", more: String = "") =
        host.call("FendatorFilePicker.pickFiles", """{"requestedFileType":"$type","source":"$source"$more}""")

    private fun doc(name: String): Uri = FileProvider.getUriForFile(
        app, "com.ralvabex.dustogo.fileprovider", File(app.filesDir, name).apply { writeText(name) })

    private fun clip(vararg uris: Uri) = Intent().apply {
        clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }

    private fun next(): Intent = shadowOf(host.activity).nextStartedActivityForResult.intent

    /** The started activity returns [code] and [data], as Android delivers it. */
    private fun answer(code: Int, data: Intent? = null, intent: Intent = next()) {
        shadowOf(host.activity).receiveResult(intent, code, data)
        host.drain()
    }

    private fun files(r: BridgeHost.Reply) = r.data.getJSONArray("files").let { List(it.length(), it::getJSONObject) }

    private fun assertFile(f: JSONObject, name: String, mimeType: String, content: String = name) {
        val path = f.getString("path")
        assertEquals(listOf(name, mimeType, content, host.bridge.localUrl + "/_capacitor_file_" + path),
            listOf(f.getString("name"), f.getString("mimeType"), File(path).readText(), f.getString("webPath")))
    }

    /** The permission controller returns [result] for CAMERA. */
    private fun permit(result: Int) = answer(RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(CAMERA))
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))

    private fun sheet() = host.activity.supportFragmentManager.findFragmentByTag(FendatorFilePicker.ACTION_SHEET_ID) as DialogFragment

    private fun row(i: Int) = (sheet().view as ViewGroup).getChildAt(i) as TextView

    private fun choose(i: Int) = row(i).performClick().also { host.drain() }

    @Test
    fun picksMediaFromTheLibrary() {
        var r = pick("image", "library", ""","limit":2""")
        answer(RESULT_OK, clip(doc("a.jpg"), doc("b.jpg")), next().also { assertEquals(2, it.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0)) })
        files(r).zip(listOf("a.jpg", "b.jpg")).forEach { (f, name) -> assertFile(f, name, "image/jpeg") }

        r = pick("image", "library")
        answer(RESULT_CANCELED)
        assertEquals(0, files(r).size)
    }

    @Test
    fun picksOneOtherFile() {
        val r = pick("document")
        answer(RESULT_OK, clip(doc("x.pdf"), doc("y.pdf")), next().also { assertEquals(Intent.ACTION_OPEN_DOCUMENT, it.action) })
        assertFile(files(r).single(), "x.pdf", "application/pdf")
    }

    @Test
    fun capturesWithTheCamera() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        var r = pick("image", "camera")
        permit(-1)
        assertEquals("Camera permission denied", r.error)

        r = pick("image", "camera")
        shadowOf(app).grantPermissions(CAMERA)
        permit(0)
        val intent = next().also { assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.action) }
        app.contentResolver.openOutputStream(intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write("photo".toByteArray()) }
        answer(RESULT_OK, null, intent)
        files(r).single().let { assertFile(it, it.getString("name"), "image/jpeg", "photo") }

        r = pick("video", "camera")
        answer(RESULT_CANCELED, null, next().also { assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, it.action) })
        assertEquals("Capture was cancelled or failed", r.error)
    }

    @Test
    fun promptOffersPickAndRecord() {
        var r = pick("image", "prompt", ""","promptLabelHeader":"Add","promptLabelPick":"Gallery"""")
        assertEquals(listOf("Add", "Gallery", "Record with camera"), (0..2).map { "${row(it).text}" })
        choose(1)
        answer(RESULT_OK, Intent().setData(doc("p.jpg")))
        assertFile(files(r).single(), "p.jpg", "image/jpeg")

        r = pick("video")
        choose(2)
        assertEquals("No camera available on this device", r.error)

        r = pick("video")
        sheet().dialog!!.cancel()
        host.drain()
        assertEquals("The prompt was dismissed", r.error)
    }
}

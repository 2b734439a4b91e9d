package com.alrezo.sinoman.admintest

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.alrezo.sinoman.R
import com.alrezo.sinoman.SinomanApplication
import com.alrezo.sinoman.waitUntil
import com.alrezo.sinoman.api.repository.AuthRepository
import com.google.android.material.textfield.TextInputLayout
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

// Shared steps of the admin screen tests, which play the user, the camera, the gallery and the map picker.

const val PROVIDER = "com.alrezo.sinoman.provider"
/** A small real JPEG; tests append a tag (ignored by decoders) to tell photos apart. */
val JPEG: ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

val app: SinomanApplication get() = RuntimeEnvironment.getApplication() as SinomanApplication

fun loginAs(email: String, password: String = "password123") =
    runBlocking { AuthRepository(app).login(email, password) }.getOrThrow()

inline fun <reified T : Activity> launch(intent: Intent? = null): T =
    Robolectric.buildActivity(T::class.java, intent).setup().get()

/** A view id by name, for tables of answers. */
fun id(name: String) = R.id::class.java.getField(name).getInt(null)
/** "option key score, ..." as (the option's view id, the answer's key, its score). */
fun answers(table: String) = table.split(", ").map { it.split(" ") }.map { (option, key, score) -> Triple(id(option), key, score.toInt()) }

fun Activity.click(id: Int) { findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
fun Activity.type(id: Int, text: String) { findViewById<TextView>(id).text = text; ShadowLooper.idleMainLooper() }
fun Activity.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> type(id, text) }
fun Activity.tick(vararg ids: Int) = ids.forEach { findViewById<CompoundButton>(it).performClick() }
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun toast(): String? = ShadowToast.getTextOfLatestToast()
fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
/** Waits for an alert (the latest dialog may still be a plain loading dialog). */
fun awaitAlert(): AlertDialog { waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }; return alert() }
val AlertDialog.title get() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()
val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)?.text.toString()
fun AlertDialog.press(which: Int) { getButton(which).performClick(); ShadowLooper.idleMainLooper() }

/** Installs the app's FileProvider as the OS does, emptying its static cache of roots (an earlier test's directories). */
fun installFileProvider() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    Robolectric.setupContentProvider(FileProvider::class.java)
}

/** Installs an app answering [filter] (a camera, a PDF viewer). */
fun installHandler(name: String, filter: IntentFilter) {
    val component = ComponentName("com.example.$name", "com.example.$name.Main")
    filter.addCategory(Intent.CATEGORY_DEFAULT)
    shadowOf(app.packageManager).apply { addActivityIfNotPresent(component); addIntentFilterForActivity(component, filter) }
}

/** A picture the gallery serves as a content Uri (through FileProvider, typed by its extension). */
fun galleryUri(name: String, bytes: ByteArray = JPEG): Uri =
    FileProvider.getUriForFile(app, PROVIDER, File(app.cacheDir, name).apply { writeBytes(bytes) })

/** Chooses the camera (it writes [bytes] to the EXTRA_OUTPUT Uri) or the gallery in [button]'s photo dialog; delivers the result. */
fun Activity.pickPhoto(button: Int, camera: Boolean, gallery: Uri = galleryUri("galeri.jpg"), bytes: ByteArray = JPEG) {
    shadowOf(this).clearNextStartedActivities()
    click(button)
    alert().listView.performItemClick(null, if (camera) 0 else 1, 0)
    ShadowLooper.idleMainLooper()
    val request = shadowOf(this).nextStartedActivityForResult.intent
    val result = if (camera) {
        contentResolver.openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(bytes) }
        Intent()
    } else Intent().setData(gallery)
    shadowOf(this).receiveResult(request, Activity.RESULT_OK, result)
    ShadowLooper.idleMainLooper()
}

/** Opens the map picker with [button] and answers as it does after a point was tapped. */
fun Activity.pickLocation(button: Int, lat: Double, lng: Double, address: String): Intent {
    shadowOf(this).clearNextStartedActivities()
    click(button)
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent()
        .putExtra("extra_latitude", lat).putExtra("extra_longitude", lng).putExtra("extra_address", address))
    ShadowLooper.idleMainLooper()
    return request.intent
}

/** The device's PDF writer (native, absent here): a one-line PDF counting the pages. */
@Implements(PdfDocument::class)
class PdfWriterShadow {
    private var pages = 0
    @Implementation protected fun nativeCreateDocument(): Long = 1
    @Implementation protected fun nativeFinishPage(document: Long) { pages++ }
    @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4 pages=$pages".toByteArray())
    @Implementation protected fun nativeClose(document: Long) {}
    companion object {
        /** A canvas Robolectric knows, borrowed from a plain Canvas. */
        @Implementation @JvmStatic protected fun nativeStartPage(document: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long =
            Canvas::class.java.getMethod("getNativeCanvasWrapper").invoke(Canvas()) as Long
    }
}

/*
 * Gathers helpers shared by the admin screen tests. They log in one of the four role accounts
 * through AuthRepository, start an activity fully set up from any intent, and poll the main looper
 * until a value matches. Others read texts from views and RecyclerView rows, confirm a dialog, and
 * write a small JPEG file. The helpers keep no state of their own; everything goes through the
 * Robolectric application.
 */
package com.alrezo.sinoman

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.api.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Shared steps of the admin screen tests (AdminApplicantScreensTest, AdminMonitoringTest). */
object AdminKit {
    const val SUPER = "superadmin@sinoman.test"
    const val CAMAT = "camat.depok@sinoman.test"
    const val LURAH = "lurah.caturtunggal@sinoman.test"
    const val DUKUH = "dukuh.karangmalang@sinoman.test"

    /**
     * All accounts share one password, and getOrThrow makes a failed login fail the test at once.
     */
    fun login(email: String) = runBlocking { AuthRepository(RuntimeEnvironment.getApplication()).login(email, "password123").getOrThrow() }

    /**
     * setClass points the intent at cls, so an intent captured from another screen, such as
     * nextStartedActivity, can be started directly.
     */
    fun <A : Activity> start(cls: Class<A>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): A =
        Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get()

    /** Waits (running the main looper and its clock) until [actual] gives [expected], then asserts it. */
    fun <T> eventually(expected: T, actual: () -> T) {
        // Any throwable from waitUntil is swallowed, so the assertion below reports the actual
        // value rather than a timeout.
        runCatching { waitUntil { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); actual() == expected } }
        assertEquals(expected, actual())
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
    /**
     * first throws when no row shows the name, so a missing row fails the test.
     */
    fun RecyclerView.row(name: String) = (0 until childCount).map { getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.namaText).text.toString() == name }

    /** Presses the positive button of the confirmation dialog on screen. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * A BitmapDrawable means the image has been decoded and set on the view.
     */
    fun ImageView.loaded() = drawable is BitmapDrawable

    /** A small real JPEG, as a camera or a gallery would give. */
    fun jpeg(file: File) = file.apply { parentFile?.mkdirs(); ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", this) }
}

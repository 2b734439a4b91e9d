package com.alrezo.sinoman

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Helpers for the citizen's screen tests (an object, so their names clash with no other test file's). */
object UserScreens {
    val app: SinomanApplication get() = RuntimeEnvironment.getApplication() as SinomanApplication

    /** Logs in through the app's AuthRepository (TokenManager outlives each test's Application). */
    fun loginAs(email: String, password: String = "password123") {
        TokenManager.clearToken()
        runBlocking { AuthRepository(app).login(email, password) }.getOrThrow()
    }

    inline fun <reified T : Activity> start(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The class name of the screen this one started last. */
    fun Activity.started(): String? = shadowOf(this).nextStartedActivity?.component?.className

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Whether Glide has put a loaded photo in the view, not the placeholder / error image (ic_nav_profile). */
    fun ImageView.showsLoadedPhoto(): Boolean =
        drawable is BitmapDrawable && shadowOf(drawable).createdFromResId != R.drawable.ic_nav_profile

    /** A 1x1 PNG. */
    val PNG: ByteArray = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

    /** The bytes the stand-in serves at a path it returned ("uploads/..." or an absolute URL). */
    fun served(path: String): ByteArray =
        java.net.URL(if (path.startsWith("http")) path else TestBackend.stub.baseUrl.removeSuffix("api/") + path).readBytes()
}

/*
 * Drives BeforeProfileActivity through the UserScreens helpers against TestBackend.stub: profile
 * data, card navigation, the update check and logout. Each test logs in where it needs a user,
 * then starts the activity. Asynchronous results are awaited with waitUntil, and navigation is
 * read from Robolectric's record of started activities. The logout test first seeds user prefs, a
 * notification and saved form data, so the later checks show that logout removed each of them.
 */
package com.alrezo.sinoman

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.alrezo.sinoman.UserScreens.PNG
import com.alrezo.sinoman.UserScreens.app
import com.alrezo.sinoman.UserScreens.loginAs
import com.alrezo.sinoman.UserScreens.showsLoadedPhoto
import com.alrezo.sinoman.UserScreens.start
import com.alrezo.sinoman.UserScreens.started
import com.alrezo.sinoman.UserScreens.text
import com.alrezo.sinoman.UserScreens.toast
import com.alrezo.sinoman.api.SessionManager
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.models.ProfileUpdateRequest
import com.alrezo.sinoman.api.repository.ProfileRepository
import com.alrezo.sinoman.model.Notification
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The profile hub: the user from the stand-in, its cards, the update card and logout. */
@RunWith(RobolectricTestRunner::class)
class BeforeProfileActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Test
    fun showsTheNameEmailAndPhotoTheStandInHolds() {
        loginAs("warga@sinoman.test")
        // Changed on the stand-in after login, so the screen can only learn them from there.
        runBlocking {
            val repo = ProfileRepository(app)
            repo.updateProfile(ProfileUpdateRequest(name = "Budi S.", phone = "0813", about = "")).getOrThrow()
            repo.uploadProfileImage(MultipartBody.Part.createFormData("image", "me.png", PNG.toRequestBody("image/png".toMediaType()))).getOrThrow()
        }
        // The email is only asserted once the name and photo have arrived, after the wait below.
        val a = start<BeforeProfileActivity>()
        val photo = a.findViewById<ImageView>(R.id.profileImageView)
        waitUntil { a.text(R.id.userNameTextView) == "Budi S." && photo.showsLoadedPhoto() }
        assertEquals("warga@sinoman.test", a.text(R.id.userEmailTextView))
    }

    @Test
    fun eachCardOpensItsScreen() {
        loginAs("warga@sinoman.test")
        val a = start<BeforeProfileActivity>()
        // ProfileActivity appears twice because both the edit button and the profile card lead
        // there.
        val cards = mapOf(R.id.editProfileButton to ProfileActivity::class.java, R.id.profileCard to ProfileActivity::class.java,
            R.id.userGuideCard to UserGuideActivity::class.java, R.id.helpCard to HelpActivity::class.java,
            R.id.settingsCard to SettingsActivity::class.java, R.id.aboutCard to AboutActivity::class.java)
        for ((card, screen) in cards) {
            a.findViewById<View>(card).performClick()
            // Checked after every click, so a card that starts nothing, or the wrong screen, fails
            // on that card. The hub itself must stay open.
            assertEquals(screen.name, a.started())
        }
        assertTrue(!a.isFinishing)
    }

    @Test
    fun theUpdateCardReportsTheLatestVersionOrOpensTheUpdateScreen() {
        // Runs without a login. The first click comes before any newer version is registered, so
        // it only shows the toast.
        val a = start<BeforeProfileActivity>()
        a.findViewById<View>(R.id.updateCard).performClick()
        waitUntil { toast() == "Aplikasi Anda sudah versi terbaru" }

        // The second click must open UpdateActivity, so version code 13 has to count as newer than
        // the installed app.
        TestBackend.stub.addVersion(13, "2.51.0", "Formulir baru")
        a.findViewById<View>(R.id.updateCard).performClick()
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val update = shadowOf(a).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, update.component!!.className)
        // The defaults 0 and true differ from the expected values, so a missing extra fails the
        // check instead of matching by chance.
        assertEquals(listOf<Any?>(13, "2.51.0", "Formulir baru", false), listOf(update.getIntExtra("version_code", 0),
            update.getStringExtra("version_name"), update.getStringExtra("release_notes"), update.getBooleanExtra("is_mandatory", true)))
    }

    @Test
    fun logoutClearsEverythingOfTheUserAndReturnsToLogin() {
        loginAs("warga@sinoman.test")
        // Seeds keys in user_prefs that logout must remove. Afterwards only is_logged_in=false may
        // remain.
        app.getSharedPreferences("user_prefs", 0).edit().putBoolean("has_submitted_application", true)
            .putString("id_pendaftaran", "RTLH-00001").apply()
        Notification.addNotification(app, "Status Pendaftaran", "Diperbarui", "registration")
        FormData.save(app, FormData().apply { name = "Budi" })

        val a = start<BeforeProfileActivity>()
        a.findViewById<View>(R.id.logoutCard).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper() // the dialog hands its button on through the main looper
        assertTrue(SessionManager(app).isLoggedIn() && !a.isFinishing)

        a.findViewById<View>(R.id.logoutCard).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(!SessionManager(app).isLoggedIn())
        assertNull(SessionManager(app).getToken())
        assertNull(TokenManager.getToken())
        // Compares the whole prefs map, so any key left behind by logout fails the test.
        assertEquals(mapOf("is_logged_in" to false), app.getSharedPreferences("user_prefs", 0).all)
        assertTrue(Notification.getNotifications(app).isEmpty())
        assertEquals("", FormData.load(app).name)
        val login = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // NEW_TASK together with CLEAR_TASK starts LoginActivity in a fresh task and clears the
        // old back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(a.isFinishing)
    }
}

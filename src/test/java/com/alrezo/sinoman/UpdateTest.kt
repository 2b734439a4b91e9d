/*
 * Tests the update flow under Robolectric, against the backend that TestBackend starts. In the
 * first test the launch screen finds a newer optional version, and UpdateActivity downloads its
 * APK and hands it to the package installer. In the second test the Application checks when
 * brought to the foreground, at most once a day, going by a saved timestamp. That check offers a
 * mandatory version whose screen cannot be left with back.
 */
package com.alrezo.sinoman

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import androidx.core.content.FileProvider
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Update checks by the launch screen and the Application, and UpdateActivity. The stand-in keeps the versions a
 * test publishes, so the optional one (13) is published before the mandatory one (14): names fix the order.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class UpdateTest {
    companion object {
        /**
         * Starting the backend before the class sets its base URL property ahead of any screen or
         * Application update check in this class.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Test
    fun a_theLaunchScreenOffersANewerVersionWhichIsDownloadedAndHandedToTheInstaller() {
        val apk = "apk 2.60.0".toByteArray()
        // The APK bytes are kept so the installed file can be compared with them; version 13
        // carries release notes and is optional.
        TestBackend.stub.addVersion(13, "2.60.0", "Perbaikan formulir", apk = apk)
        startScreen<MainActivity>()
        // The launch screen's first step is the update offer, because 13 is newer than the
        // installed version.
        val offer = started()
        assertEquals("UpdateActivity", offer.screen)

        // Started with the intent the launch screen built, so what it shows comes from that check.
        val update = startScreen<UpdateActivity>(offer)
        assertEquals("Versi 2.60.0", update.text(R.id.versionText))
        assertEquals("Perbaikan formulir", update.text(R.id.releaseNotesText))
        // For an optional update the later button stays enabled.
        assertTrue(update.findViewById<Button>(R.id.laterButton).isEnabled)

        update.click(R.id.updateButton)
        // Waits until the download has finished and the install intent has been started.
        val install = started()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Registers FileProvider so the content resolver can open the install Uri.
        Robolectric.setupContentProvider(FileProvider::class.java)
        // The bytes behind the Uri equal those published, because Backend.addVersion serves the
        // given apk at the version's download path.
        assertArrayEquals(apk, theApp.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })

        // Once 13 is installed it is current: the session is checked and the dashboard opens.
        shadowOf(theApp.packageManager).getInternalMutablePackageInfo(theApp.packageName).longVersionCode = 13
        // A session is made first so the launch screen goes on to the dashboard; getOrThrow fails
        // the test if the login is refused.
        runBlocking { AuthRepository(theApp).login("siti@sinoman.test", "password123").getOrThrow() }
        startScreen<MainActivity>()
        assertEquals("DashboardActivity", started().screen)
    }

    @Test
    fun b_theApplicationChecksOnceADayAndAMandatoryUpdateCannotBeSkipped() {
        // The three channels exist as soon as the Application is created.
        val channels = theApp.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf("channel_general", "channel_registration", "channel_data_completion"), channels.toSet())
        // Round trip through TokenManager, then cleared so no token is left for what follows.
        TokenManager.saveToken("token")
        assertEquals("token", TokenManager.getToken())
        TokenManager.clearToken()

        val prefs = theApp.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE)
        waitUntil { prefs.contains("last_update_check") } // the check at start: 13 is not mandatory
        TestBackend.stub.addVersion(14, "3.0.0", "Wajib dipasang", isMandatory = true)
        theApp.onAppForegrounded()
        // Returns after one idle of the main looper, so whatever the foreground call posted has
        // run before checking that nothing started.
        waitUntil { true }
        assertNull(shadowOf(theApp).peekNextStartedActivity()) // checked less than a day ago

        // 25 × 3,600,000 ms is 90,000,000 ms, past the 86,400,000 ms of a day, so the next
        // foreground call checks again.
        prefs.edit().putLong("last_update_check", System.currentTimeMillis() - 25 * 3600_000L).apply()
        theApp.onAppForegrounded()
        val offer = started()
        assertEquals("UpdateActivity", offer.screen)
        // An activity started from the Application, not from an activity, needs
        // FLAG_ACTIVITY_NEW_TASK on Android.
        assertTrue(offer.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        val update = startScreen<UpdateActivity>(offer)
        assertEquals("Pembaruan Wajib", update.text(R.id.updateTitleText))
        assertEquals("Versi 3.0.0", update.text(R.id.versionText))
        // For a mandatory update the later button is disabled.
        assertFalse(update.findViewById<Button>(R.id.laterButton).isEnabled)
        // A back press is a down event then an up event; both are sent, as a user's press would
        // send them.
        update.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        update.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        waitForToast("Pembaruan ini wajib untuk melanjutkan")
        // The screen refuses back and stays open.
        assertFalse(update.isFinishing)
    }
}

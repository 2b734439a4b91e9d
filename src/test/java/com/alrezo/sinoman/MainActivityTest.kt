/*
 * Checks how the launch screen routes the user. Without a session, its buttons and logo start
 * other screens and the launch screen stays open. With a stored session, it forwards to the
 * dashboard for the account's role and closes. storeSession logs in through AuthRepository
 * directly, so the session exists before MainActivity starts. For a citizen with a registration,
 * the launch also writes its id, type and status to user_prefs, and the test waits for this
 * because it is written asynchronously.
 */
package com.alrezo.sinoman

import android.content.Context
import android.content.Intent
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The launch screen against the stand-in (which has no newer version than this build). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Only reads TestBackend.stub, so its initialisation runs before any test in this class.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Before fun loggedOut() = TokenManager.clearToken()

    /**
     * Every account logs in with the same password; getOrThrow fails the test on a refused login,
     * and the returned user is reused below.
     */
    private fun storeSession(email: String) = runBlocking { AuthRepository(theApp).login(email, "password123").getOrThrow() }

    @Test
    fun buttonsAndLogoOpenTheirScreens() {
        val main = startScreen<MainActivity>()
        val screens = mapOf(R.id.nextButton to "LoginActivity", R.id.guideButton to "UserGuideActivity",
            R.id.aboutButton to "AboutActivity", R.id.termsButton to "TermsConditionsActivity", R.id.faqButton to "HelpActivity")
        // Each click is checked against the most recently started screen before the next click.
        for ((button, screen) in screens) {
            main.click(button)
            assertEquals(screen, started().screen)
        }
        main.click(R.id.utdiLogoawal)
        val web = started()
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://utdi.ac.id/", web.dataString)
        // Opening another screen or a link leaves the launch screen open.
        assertFalse(main.isFinishing)
    }

    @Test
    fun aCitizensSessionStoresTheRegistrationAndOpensTheDashboard() {
        storeSession("siti@sinoman.test")
        val main = startScreen<MainActivity>()
        assertEquals("DashboardActivity", started().screen)
        assertTrue(main.isFinishing)

        val prefs = theApp.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        // The flag is awaited because the preferences are filled after the screen starts; the
        // other keys are read only once it is set.
        waitUntil { prefs.getBoolean("has_submitted_application", false) }
        assertEquals("RUSUN-00004", prefs.getString("id_pendaftaran", null))
        assertEquals(2, prefs.getInt("assistance_type", 0))
        assertEquals(2, prefs.getInt("verification_status", -1)) // REJECTED
    }

    @Test
    fun officialsOpenTheAdminDashboardAndARevokedSessionGoesToLogin() {
        for (email in listOf("lurah.caturtunggal@sinoman.test", "camat.depok@sinoman.test", "dukuh.karangmalang@sinoman.test")) {
            storeSession(email)
            startScreen<MainActivity>()
            assertEquals(email, "AdminDashboardActivity", started().screen)
        }

        val user = storeSession("warga@sinoman.test")
        // Keeps the user but swaps in a token the backend rejects, so the launch sends the user to
        // login and the session ends up cleared.
        theApp.sessionManager.saveUserSession("revoked-token", user)
        val main = startScreen<MainActivity>()
        assertEquals("LoginActivity", started().screen)
        assertTrue(main.isFinishing)
        assertFalse(theApp.sessionManager.isLoggedIn())
    }
}

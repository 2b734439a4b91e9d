/*
 * Exercises the login screen against the test backend in three cases. Each role reaches its own
 * dashboard; empty fields and a wrong password are refused; and an unverified account is sent
 * through email verification before it can log in. The token is cleared before each test, and
 * sessions are checked through theApp.sessionManager. The verification test advances the main
 * looper past the resend countdown before it asks for a new code, which the backend records for
 * lastCode to read.
 */
package com.alrezo.sinoman

import android.os.Looper
import android.widget.Button
import com.alrezo.sinoman.api.TokenManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    companion object {
        /**
         * Only reads TestBackend.stub, so its initialisation runs before any test in this class.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Before fun loggedOut() = TokenManager.clearToken()

    @Test
    fun citizensAndOfficialsLandOnTheirDashboards() {
        // One citizen account and three official accounts; every official role lands on the same
        // admin dashboard.
        val dashboards = mapOf("warga@sinoman.test" to "DashboardActivity", "lurah.caturtunggal@sinoman.test" to "AdminDashboardActivity",
            "camat.depok@sinoman.test" to "AdminDashboardActivity", "dukuh.karangmalang@sinoman.test" to "AdminDashboardActivity")
        for ((email, dashboard) in dashboards) {
            val login = logIn(email)
            // The email is the assertion message, so a failure names the account that failed.
            assertEquals(email, dashboard, started().screen)
            // The login screen closes itself once a dashboard is started.
            assertTrue(login.isFinishing)
            assertEquals(email, theApp.sessionManager.getUser()!!.email)
        }
    }

    @Test
    fun emptyFieldsAndAWrongPasswordAreRefused() {
        val login = startScreen<LoginActivity>()
        login.click(R.id.loginButton)
        assertEquals("Email tidak boleh kosong", login.error(R.id.emailInputLayout))
        login.type(R.id.emailEditText, "warga@sinoman.test")
        login.click(R.id.loginButton)
        // Entering an email clears its error, and validation then stops at the empty password.
        assertNull(login.error(R.id.emailInputLayout))
        assertEquals("Kata sandi tidak boleh kosong", login.error(R.id.passwordInputLayout))

        login.type(R.id.passwordEditText, "salah-sekali")
        login.click(R.id.loginButton)
        waitForToast("Email atau password salah")
        // A refused login starts no screen, leaves the button enabled for a retry, and saves no
        // session.
        assertNull(shadowOf(theApp).peekNextStartedActivity())
        assertTrue(login.findViewById<Button>(R.id.loginButton).isEnabled)
        assertFalse(theApp.sessionManager.isLoggedIn())
    }

    @Test
    fun anUnverifiedAccountVerifiesItsEmailAndThenLogsIn() {
        val email = "belum.verifikasi@sinoman.test"
        logIn(email)
        waitForToast("Email belum diverifikasi. Silakan verifikasi email Anda terlebih dahulu.")
        val verification = started()
        assertEquals("EmailVerificationActivity", verification.screen)
        // The account's email goes in the "email" extra so the verification screen knows which
        // account to verify.
        assertEquals(email, verification.getStringExtra("email"))
        assertFalse(theApp.sessionManager.isLoggedIn())

        val verify = startScreen<EmailVerificationActivity>(verification)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)) // no code was mailed: wait out the countdown
        verify.click(R.id.resendButton)
        waitForToast("Kode verifikasi baru telah dikirim ke email Anda")
        verify.type(R.id.codeEditText, TestBackend.stub.lastCode(email)!!)
        verify.click(R.id.verifyButton)
        waitForToast("Email berhasil diverifikasi")
        // emailVerified is an Int flag on the backend's user record, set to 1 once verified.
        assertEquals(1, TestBackend.stub.findUser(email)!!.emailVerified)
        assertEquals("LoginActivity", started().screen) // no session was saved, so the user logs in now

        // The same logIn call that was refused before now succeeds and saves a session.
        logIn(email)
        assertEquals("DashboardActivity", started().screen)
        assertTrue(theApp.sessionManager.isLoggedIn())
    }
}

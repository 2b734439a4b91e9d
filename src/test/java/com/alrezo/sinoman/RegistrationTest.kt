/*
 * Drives registration from the login screen through email verification under Robolectric, against
 * the backend that TestBackend starts. Each test begins logged out. register() walks from the
 * login screen to the registration form and submits it. The first test then works the verification
 * screen: it reads the mailed codes from the backend's records and moves the main looper's clock
 * to get past the resend countdown. The second test checks that the backend's validation errors
 * reach the user as toasts and leave the form usable.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.os.Looper
import android.widget.Button
import com.alrezo.sinoman.api.TokenManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    companion object {
        /**
         * Reading TestBackend.stub for the first time starts the backend and sets the
         * sinoman.api.baseUrl system property, so the property is set before any screen in this
         * class starts.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    /**
     * TokenManager is reached statically, so a token saved by an earlier test in the same JVM
     * would otherwise still be there.
     */
    @Before fun loggedOut() = TokenManager.clearToken()

    /**
     * Opens registration the way a user does: the login screen's register button starts an intent,
     * started() waits for it, and RegisterActivity is launched with it. The default password has
     * 10 characters, above the 8-character minimum, and the confirmation always equals it.
     */
    private fun register(email: String, password: String = "rahasia123"): RegisterActivity {
        startScreen<LoginActivity>().click(R.id.registerButton)
        return startScreen<RegisterActivity>(started()).apply {
            type(R.id.nameEditText, "Warga Baru")
            type(R.id.emailEditText, email)
            type(R.id.phoneEditText, "081299990000")
            type(R.id.passwordEditText, password)
            type(R.id.confirmPasswordEditText, password)
            click(R.id.registerButton)
        }
    }

    private fun EmailVerificationActivity.resendEnabled() = findViewById<Button>(R.id.resendButton).isEnabled
    /**
     * Moves the paused main looper's clock forward by the given seconds and runs any posted work
     * that falls due, such as countdown ticks.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun aNewAccountVerifiesItsEmailWithTheMailedCode() {
        val email = "warga.baru@sinoman.test"
        register(email)
        waitForToast("Pendaftaran berhasil. Silakan verifikasi email Anda.")
        val verify = startScreen<EmailVerificationActivity>(started())
        assertTrue(verify.text(R.id.instructionsTextView).contains(email))
        val firstCode = TestBackend.stub.lastCode(email)!!
        assertFalse(verify.resendEnabled())
        assertTrue(verify.shown(R.id.countdownTextView))

        verify.type(R.id.codeEditText, "12345")
        verify.click(R.id.verifyButton)
        assertEquals("Kode verifikasi harus 6 digit", verify.error(R.id.codeInputLayout))
        // Gives a six-digit code that differs from the real one: adding 1 modulo 1,000,000 keeps
        // it in range, so 999999 becomes 0, which %06d pads to 000000.
        verify.type(R.id.codeEditText, "%06d".format((firstCode.toInt() + 1) % 1_000_000))
        verify.click(R.id.verifyButton)
        // The rejection pairs field and message, matching the "Kode tidak valid" that
        // Backend.useCode adds under verification_code.
        waitForToast("verification_code: Kode tidak valid")

        // 61 seconds is past the resend countdown, so the button enables and the countdown text
        // hides.
        idle(61)
        assertTrue(verify.resendEnabled())
        assertFalse(verify.shown(R.id.countdownTextView))
        verify.click(R.id.resendButton)
        waitForToast("Kode verifikasi baru telah dikirim ke email Anda")
        // Resending replaces the stored code, because Backend.sendCode overwrites the
        // verify:<email> entry; only this newer code is accepted from here on.
        val newCode = TestBackend.stub.lastCode(email)!!
        // One mail from registration plus the one just resent.
        assertEquals(2, TestBackend.stub.outbox().count { it.to == email })
        assertTrue(verify.shown(R.id.countdownTextView)) // the countdown starts again
        idle(30)
        assertFalse(verify.resendEnabled())
        // Either number is accepted, because the 30-second advance may land just before or just
        // after a countdown tick.
        assertTrue(Regex("Kirim ulang dalam (29|30) detik").matches(verify.text(R.id.countdownTextView)))

        verify.type(R.id.codeEditText, newCode)
        verify.click(R.id.verifyButton)
        waitForToast("Email berhasil diverifikasi")
        val dashboard = started()
        assertEquals("DashboardActivity", dashboard.screen)
        assertTrue(dashboard.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(1, TestBackend.stub.findUser(email)!!.emailVerified)
        assertNotNull(theApp.sessionManager.getToken())
    }

    @Test
    fun theStandInsRefusalIsShown() {
        // This address already belongs to a backend user, so Backend.register refuses it as a
        // duplicate.
        val form = register("warga@sinoman.test")
        waitForToast("email: Email sudah terdaftar")
        // A refused registration starts no screen and leaves the submit button enabled for another
        // try.
        assertNull(shadowOf(theApp).peekNextStartedActivity())
        assertTrue(form.findViewById<Button>(R.id.registerButton).isEnabled)

        // Six characters, under the 8-character minimum that Backend.checkNewPassword enforces.
        register("pendek@sinoman.test", password = "pendek")
        waitForToast("password: Password minimal 8 karakter")
        // Validation fails before the user is added, so nothing is stored for this address.
        assertNull(TestBackend.stub.findUser("pendek@sinoman.test"))
    }
}

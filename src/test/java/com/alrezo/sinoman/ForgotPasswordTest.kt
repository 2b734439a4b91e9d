/*
 * Drives the forgot-password screen from the login screen against the test backend, then logs in
 * with the result. A citizen asks for a code, which the backend records so the test can read it
 * with lastCode. The reset form then refuses a short password and a wrong code before it accepts
 * the right pair, and after that only the new password logs in. An admin account instead has its
 * password reset straight to a default, and no code is stored. Each test starts logged out.
 */
package com.alrezo.sinoman

import com.alrezo.sinoman.api.TokenManager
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
class ForgotPasswordTest {
    companion object {
        /**
         * Only reads TestBackend.stub, so its initialisation runs before any test in this class.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    /**
     * Clears the saved token before each test so that no session carries over from another test.
     */
    @Before fun loggedOut() = TokenManager.clearToken()

    /** Opens the screen from login and asks for a code for [email]. */
    private fun requestCode(email: String): ForgotPasswordActivity {
        startScreen<LoginActivity>().click(R.id.forgotPasswordButton)
        // started() is passed in so the screen is built from the intent the login screen launched.
        return startScreen<ForgotPasswordActivity>(started()).apply {
            type(R.id.emailEditText, email)
            click(R.id.requestCodeButton)
        }
    }

    /**
     * Types the same password into both the new and confirm fields, so the mismatch case never
     * arises in these tests.
     */
    private fun ForgotPasswordActivity.reset(code: String, password: String) {
        type(R.id.resetCodeEditText, code)
        type(R.id.newPasswordEditText, password)
        type(R.id.confirmPasswordEditText, password)
        click(R.id.resetPasswordButton)
    }

    @Test
    fun aCitizenResetsThePasswordWithTheMailedCodeAndLogsInWithIt() {
        val email = "siti@sinoman.test"
        val forgot = requestCode(email)
        waitForToast("Kode reset telah dikirim ke email Anda")
        assertTrue(forgot.shown(R.id.resetPasswordLayout))
        assertFalse(forgot.shown(R.id.requestCodeLayout))
        // The code the backend recorded for this email; the !! fails the test if no code was
        // stored.
        val code = TestBackend.stub.lastCode(email)!!

        forgot.reset(code, "pendek")
        assertEquals("Kata sandi minimal 8 karakter", forgot.error(R.id.newPasswordInputLayout))
        // Builds a wrong code by adding one and wrapping to six digits, so it always differs from
        // the real code: 999999 becomes 000000, and 000123 becomes 000124.
        forgot.reset("%06d".format((code.toInt() + 1) % 1_000_000), "rahasia123")
        waitUntil { forgot.error(R.id.resetCodeInputLayout) == "reset_code: Kode tidak valid" }
        // A refused code keeps the screen open for another try.
        assertFalse(forgot.isFinishing)

        forgot.reset(code, "rahasia123")
        waitForToast("Password berhasil direset. Silakan login dengan password baru.")
        assertTrue(forgot.isFinishing)

        // The password used before the reset is now refused, and no screen is started.
        logIn(email)
        waitForToast("Email atau password salah")
        assertNull(shadowOf(theApp).peekNextStartedActivity())
        logIn(email, "rahasia123")
        assertEquals("DashboardActivity", started().screen)
    }

    @Test
    fun anAdminAccountGetsTheDefaultPasswordBack() {
        val email = "lurah.caturtunggal@sinoman.test"
        val forgot = requestCode(email)
        waitForToast("Password admin berhasil direset ke default. Silakan login dengan password baru.")
        assertTrue(forgot.isFinishing)
        // An admin reset mails no code, so none is recorded for this account.
        assertNull(TestBackend.stub.lastCode(email))

        logIn(email, "sinoman123")
        assertEquals("AdminDashboardActivity", started().screen)
    }
}

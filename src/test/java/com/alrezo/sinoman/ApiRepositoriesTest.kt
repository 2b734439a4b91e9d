/*
 * Drives the repositories directly against TestBackend.stub and checks two things: what each one
 * returns when a call fails, and what a login stores. Login goes through AuthRepository. The tests
 * expect it to fill both SessionManager and the static TokenManager. The @Before hook clears
 * TokenManager, so a test has no token unless it logs in itself. Failures are compared either as
 * NetworkResult.Error values or as the message of a failed Result, so the exact server wording is
 * part of every assertion.
 */
package com.alrezo.sinoman

import com.alrezo.sinoman.api.SessionManager
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.api.repository.AuthRepository
import com.alrezo.sinoman.api.repository.FormRepository
import com.alrezo.sinoman.api.repository.PasswordRepository
import com.alrezo.sinoman.api.repository.PkpValidationRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The repositories' error paths against the backend stand-in, and what login stores. */
@RunWith(RobolectricTestRunner::class)
class ApiRepositoriesTest {
    companion object {
        /**
         * Reads TestBackend.stub once, so it is initialised before any test in this class builds a
         * repository.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    /**
     * A getter, so each use takes the application of the test that is running now, not one left
     * over from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun loggedOut() = TokenManager.clearToken() // TokenManager keeps the first test's prefs

    /**
     * Blocks on the suspending login so a test can use its Result directly. Every login in this
     * class uses this password.
     */
    private fun login(email: String) = runBlocking { AuthRepository(app).login(email, "password123") }

    /** A registration for an NIK the seed data already holds. */
    private fun duplicateRegistration() = FormRepository(app).createFormSubmissionRequest(
        FormData().apply { name = "Budi Santoso"; nik = "3404011234560001" }, "RTLH", "01/02/2025")

    /**
     * Order matters here. Both failing logins run before the successful one, so the null checks
     * show that a wrong password and an unverified email each store nothing. The final login must
     * then put one and the same token into SessionManager and TokenManager.
     */
    @Test
    fun loginStoresTheTokenInBothStoresOnlyForAVerifiedAccount() {
        val wrong = runBlocking { AuthRepository(app).login("warga@sinoman.test", "salah") }
        assertEquals("Email atau password salah", wrong.exceptionOrNull()?.message)

        val unverified = login("belum.verifikasi@sinoman.test")
        assertEquals("Email belum diverifikasi. Silakan verifikasi email Anda terlebih dahulu.",
            unverified.exceptionOrNull()?.message)
        assertNull(SessionManager(app).getToken())
        assertNull(TokenManager.getToken())

        assertEquals("warga@sinoman.test", login("warga@sinoman.test").getOrThrow().email)
        assertNotNull(TokenManager.getToken())
        assertEquals(TokenManager.getToken(), SessionManager(app).getToken())
    }

    /**
     * No login happens first. So each of the three repositories must return exactly this Error,
     * compared by equals, for its own kind of call.
     */
    @Test
    fun withoutATokenTheRepositoriesAskToLogInAgain() = runBlocking {
        val expected = NetworkResult.Error("Token tidak ditemukan. Silakan login kembali.")
        assertEquals(expected, FormRepository(app).submitFormData(duplicateRegistration()))
        assertEquals(expected, AdminDataRepository(app).getRtlhPendaftarList())
        assertEquals(expected, PkpValidationRepository(app).validateNik("3404011234560001"))
    }

    /**
     * After a citizen login each call gets to the backend and fails there. The NIK is already
     * seeded, the account is not an admin, and "123" is not 16 digits. The server's text must come
     * back unchanged.
     */
    @Test
    fun theServersMessageReachesTheCaller() = runBlocking {
        login("warga@sinoman.test").getOrThrow()
        assertEquals(NetworkResult.Error("NIK sudah terdaftar"), FormRepository(app).submitFormData(duplicateRegistration()))
        assertEquals(NetworkResult.Error("Akses hanya untuk admin"), AdminDataRepository(app).getRtlhPendaftarList())
        assertEquals(NetworkResult.Error("NIK harus 16 digit angka"), PkpValidationRepository(app).validateNik("123"))
    }

    /**
     * These failures are Result failures whose message is the field name, ": " and the server's
     * message. The reset runs without a login. The admin password change needs a superadmin login
     * first.
     */
    @Test
    fun passwordErrorsComeBackAsFieldAndMessage() = runBlocking {
        val passwords = PasswordRepository(app)
        val reset = passwords.resetPassword("warga@sinoman.test", "000000", "password456", "password456")
        assertEquals("reset_code: Kode tidak valid", reset.exceptionOrNull()?.message)

        login("superadmin@sinoman.test").getOrThrow()
        assertEquals("password: Password minimal 8 karakter", passwords.changePasswordAdmin("pendek").exceptionOrNull()?.message)
    }
}

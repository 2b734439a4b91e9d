/*
 * Checks that the repositories report a refused connection as a return value instead of throwing.
 * Before any test runs, the base URL is pointed at a local port that nothing listens on.
 * AuthRepository then returns a failed Result, and AppUpdateManager returns null. The form, admin
 * and validation repositories return NetworkResult.Error with their own message prefix.
 */
package com.alrezo.sinoman

import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.api.repository.AuthRepository
import com.alrezo.sinoman.api.repository.FormRepository
import com.alrezo.sinoman.api.repository.PkpValidationRepository
import com.alrezo.sinoman.utils.AppUpdateManager
import com.alrezo.sinoman.utils.NetworkResult
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** With no server listening (ApiClient reads its URL once a JVM, hence a class of its own). */
@RunWith(RobolectricTestRunner::class)
class NetworkFailureTest {
    companion object {
        @BeforeClass @JvmStatic fun noServer() {
            // Binding port 0 gets a free port from the system, and closing it at once leaves a
            // port that refuses connections.
            val closedPort = ServerSocket(0).use { it.localPort }
            System.setProperty("sinoman.api.baseUrl", "http://127.0.0.1:$closedPort/api/")
        }
    }

    @Test
    fun aFailedConnectionIsReportedNotThrown() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val login = AuthRepository(app).login("warga@sinoman.test", "password123")
        assertTrue(login.exceptionOrNull()!!.message!!.startsWith("Connection error: "))
        assertNull(AppUpdateManager(app).checkForUpdate())

        // A token is saved first so the calls below run as a logged-in user.
        TokenManager.saveToken("token")
        val request = FormRepository(app).createFormSubmissionRequest(FormData(), "RTLH", "01/02/2025")
        for (result in listOf(FormRepository(app).submitFormData(request), AdminDataRepository(app).getRtlhPendaftarList(),
                PkpValidationRepository(app).validateNik("3404011234560001"))) {
            // The cast fails the test if a call returns anything but Error, and the result's text
            // is the assertion message.
            assertTrue("$result", (result as NetworkResult.Error).message.startsWith("Kesalahan jaringan: "))
        }
    }
}

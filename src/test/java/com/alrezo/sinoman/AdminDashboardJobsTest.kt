/*
 * Robolectric tests that drive AdminDashboardActivity through the admintest helpers (loginAs,
 * launch, click, type, waitUntil, toast, alert) against a backend stub prepared once for the
 * class. Each test logs in, launches the dashboard and runs the main looper for 200 ms, then
 * asserts on started intents, visible views, toasts and dialogs. Login state lives in
 * TokenManager, which is cleared before every test. The NIK tests also depend on a per-activity
 * result cache: a NIK that was already checked comes back with the cache mark.
 */
package com.alrezo.sinoman

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.alrezo.sinoman.admintest.*
import com.alrezo.sinoman.api.SessionManager
import com.alrezo.sinoman.api.TokenManager
import com.google.mlkit.common.MlKit
import java.time.Duration
import kotlinx.coroutines.Job
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The admin dashboard: its cards, the PKP NIK check with share/PDF/KTP scan, password change and logout. */
@RunWith(RobolectricTestRunner::class)
class AdminDashboardJobsTest {
    companion object {
        /**
         * Reading the property is the whole effect: it runs the stub's initialisation before any
         * test in the class.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Before fun setUp() {
        // Every test starts logged out, so a token from an earlier test cannot carry over;
        // dashboard() logs in again.
        TokenManager.clearToken()
        // A repeated initialisation in a later test is swallowed by runCatching rather than
        // failing setUp.
        runCatching { MlKit.initialize(app) } // as MlKitInitProvider does at start; once a JVM
        // The PDF test needs this provider, because it opens the saved file through the PROVIDER
        // authority.
        installFileProvider()
    }

    /** The NIK check's listeners come 200 ms after start. */
    private fun dashboard(email: String = "lurah.caturtunggal@sinoman.test"): AdminDashboardActivity {
        // Logging in before the launch means the dashboard finds a session token when it starts.
        loginAs(email)
        // Without this wait, the clicks in checkNik would hit buttons that have no listener yet.
        return launch<AdminDashboardActivity>().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
    }

    /**
     * await is a view id to wait for. Input errors appear at once, so the invalid-input checks
     * leave it null and assert right after the click.
     */
    private fun AdminDashboardActivity.checkNik(nik: String, await: Int? = null) {
        type(R.id.nikEditText, nik)
        click(R.id.validateButton)
        await?.let { waitUntil { shown(it) } }
    }

    @Test
    fun eachCardOpensItsScreen() {
        val dashboard = dashboard()
        // Each pair links a card to the screen it must start. nextStartedActivity consumes the
        // intent, so each assertion sees only the intent from its own click.
        for ((card, screen) in listOf(R.id.formRtlhButton to AdminFormRtlhActivity::class, R.id.formRusunButton to AdminFormRusunActivity::class,
                R.id.pembangunanBaruFormButton to AdminFormPembangunanBaruActivity::class, R.id.perbaikanFormButton to AdminFormPerbaikanActivity::class,
                R.id.dataPendaftarRtlhButton to AdminRtlhListActivity::class, R.id.dataPendaftarRusunButton to AdminRusunListActivity::class,
                R.id.dataPendaftarBspsButton to AdminBspsListActivity::class, R.id.aboutButton to AboutActivity::class)) {
            dashboard.click(card)
            assertEquals(screen.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun theNikCheckRefusesBadInputShowsEachStatusAndTheCacheMarkAndOffersManualCheckAndRetryOnFailure() {
        val dashboard = dashboard()
        // Empty input, 15 digits, and 16 characters containing a letter: length is checked before
        // the digits-only rule.
        for ((nik, message) in listOf("" to "NIK tidak boleh kosong", "340401123456000" to "NIK harus 16 digit",
                "34040112345600a1" to "NIK hanya boleh berisi angka")) {
            dashboard.checkNik(nik)
            assertEquals(message, dashboard.error(R.id.nikInputLayout))
        }
        // A List destructures through component1 to component5. Its elements have mixed types,
        // which is why nik is cast below. The last row expects an empty name.
        for ((nik, status, circle, name, note) in listOf(
                listOf("3404011234560003", "ELIGIBLE", R.drawable.bg_circle_green, "Sri Rahayu", "Memenuhi syarat bantuan perumahan"),
                listOf("3404011234560098", "TIDAK ELIGIBLE", R.drawable.bg_circle_red, "Rina Wati", "Tercatat memiliki rumah layak huni"),
                listOf("3404059876540001", "PERLU VERIFIKASI", R.drawable.bg_circle_yellow, "", "NIK tidak ditemukan di data PKP, perlu verifikasi manual"))) {
            dashboard.checkNik(nik as String, await = R.id.resultSection)
            assertNull(dashboard.error(R.id.nikInputLayout))
            // Comparing one list reports all five fields in a single failure. The cache mark is
            // off because each NIK is new to this activity.
            assertEquals(listOf(nik, status, name, note, false), listOf(dashboard.text(R.id.nikResult), dashboard.text(R.id.statusText),
                dashboard.text(R.id.namaResult), dashboard.text(R.id.keteranganResult), dashboard.shown(R.id.cacheIndicator)))
            // createdFromResId shows which drawable resource the status circle's background came
            // from.
            assertEquals(circle, shadowOf(dashboard.findViewById<View>(R.id.statusIndicator).background).createdFromResId)
        }
        // Checking the first NIK again must show the same name and, this time, the cache mark.
        dashboard.checkNik("3404011234560003", await = R.id.resultSection)
        assertTrue(dashboard.text(R.id.namaResult) == "Sri Rahayu" && dashboard.shown(R.id.cacheIndicator))

        // The valid token is kept so it can be restored for the retry.
        val token = TokenManager.getToken()!!
        TokenManager.saveToken("token-kedaluwarsa") // the stand-in refuses it with 401
        // This NIK has not been checked yet in this activity, so its answer cannot come from the
        // cache and must come from the refused request.
        dashboard.checkNik("3404011234560001", await = R.id.errorSection)
        assertEquals("Unauthenticated.", dashboard.text(R.id.errorText))
        // On failure the input stays usable, the old result is hidden and the manual check is
        // offered.
        assertTrue(dashboard.shown(R.id.inputSection) && !dashboard.shown(R.id.resultSection) && dashboard.shown(R.id.manualCheckButton))
        dashboard.click(R.id.manualCheckButton)
        val browser = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://my.pkp.go.id/cekbantuan", browser.action to browser.dataString)

        TokenManager.saveToken(token)
        // Retry sends the same NIK again, now with the restored token. The expected name belongs
        // to none of the earlier rows.
        dashboard.click(R.id.retryButton)
        waitUntil { dashboard.shown(R.id.resultSection) }
        assertTrue(!dashboard.shown(R.id.errorSection) && dashboard.text(R.id.namaResult) == "Budi Santoso")
    }

    /**
     * The shadow applies to this test only. The bytes read back at the end are compared with a
     * short fixed string.
     */
    @Test @Config(shadows = [PdfWriterShadow::class])
    fun theResultIsSharedAndSavedAsAPdfOpenedThroughTheFileProvider() {
        val dashboard = dashboard()
        dashboard.checkNik("3404021234560099", await = R.id.resultSection)
        dashboard.click(R.id.shareButton)
        val chooser = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER to "Bagikan Hasil Validasi", chooser.action to chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser carries the real ACTION_SEND intent inside EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "Hasil Validasi PKP - 3404021234560099", send.action to send.getStringExtra(Intent.EXTRA_SUBJECT))
        val shared = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The timestamp only has to match its shape: ten digits or dashes, a space, then eight
        // digits or colons, so the clock value never matters. Passing shared as the message prints
        // the actual text on failure.
        assertTrue(shared, Regex("HASIL VALIDASI PKP\n\nNIK: 3404021234560099\nNama: Joko Susilo\nStatus: Tidak Eligible/Tidak Layak\n" +
            "Keterangan: Sudah pernah menerima bantuan BSPS tahun 2022\n\nDicek pada: [-0-9]{10} [:0-9]{8}\n\nAplikasi SINOMAN").matches(shared))

        dashboard.click(R.id.savePdfButton) // no PDF viewer on this device yet
        // With no PDF viewer installed, saving only reports the file name, which starts with the
        // NIK.
        assertTrue("${toast()}", toast()!!.startsWith("PDF berhasil disimpan: PKP_Validation_3404021234560099_"))
        // Once some app handles application/pdf, the second save opens the file instead.
        installHandler("pdfviewer", IntentFilter(Intent.ACTION_VIEW).apply { addDataType("application/pdf") })
        dashboard.click(R.id.savePdfButton)
        val view = shadowOf(dashboard).nextStartedActivity
        // The flags must equal the read grant exactly, so any extra flag fails the test.
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf", PROVIDER, Intent.FLAG_GRANT_READ_URI_PERMISSION),
            listOf(view.action, view.type, view.data!!.authority, view.flags))
        // Reading through the content resolver proves that the URI resolves, via the provider, to
        // the file that was written.
        assertEquals("%PDF-1.4 pages=1", app.contentResolver.openInputStream(view.data!!)!!.use { String(it.readBytes()) })
    }

    @Test
    fun aKtpPhotoFromTheCameraIsHandedToOcr() {
        val dashboard = dashboard()
        dashboard.click(R.id.scanKtpButton)
        val asked = shadowOf(dashboard).lastRequestedPermission
        // The first click asks only for the camera, with request code 1002.
        assertEquals(1002 to listOf(Manifest.permission.CAMERA), asked.requestCode to asked.requestedPermissions.toList())
        dashboard.onRequestPermissionsResult(1002, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Izin kamera diperlukan untuk scan KTP" to "Izin Kamera Diperlukan", toast() to alert().title)
        // Clearing the queue makes the settings intent the next one to be read.
        shadowOf(dashboard).clearNextStartedActivities()
        alert().press(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(dashboard).nextStartedActivity
        // The dialog's positive button opens this app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.alrezo.sinoman", settings.action to settings.dataString)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        dashboard.click(R.id.scanKtpButton)
        // The permission is granted, but no activity handles image capture yet, so only a toast
        // appears.
        assertEquals("Kamera tidak tersedia", toast())
        installHandler("camera", IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE))
        shadowOf(dashboard).clearNextStartedActivities()
        dashboard.click(R.id.scanKtpButton)
        val capture = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(1001 to MediaStore.ACTION_IMAGE_CAPTURE, capture.requestCode to capture.intent.action)
        assertFalse(capture.intent.hasExtra(MediaStore.EXTRA_OUTPUT)) // only a thumbnail comes back
        // Counts the active child jobs of the activity's lifecycleScope; a running OCR coroutine
        // counts as one.
        val ocrRuns = { dashboard.lifecycleScope.coroutineContext[Job]!!.children.count { it.isActive } }
        shadowOf(dashboard).receiveResult(capture.intent, RESULT_OK, Intent())
        // A result with no extras must not start any coroutine.
        assertEquals(0, ocrRuns()) // no "data" bitmap: nothing happens

        shadowOf(dashboard).receiveResult(capture.intent, RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)))
        // The thumbnail went to OcrHelper.extractNikFromImage, which awaits ML Kit's Task. Its OCR engine is native code that
        // can't load here, so the Task never completes: after a bounded wait the coroutine is still suspended there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // idleFor only advances the looper's clock. The sleep gives real time to work on other
        // threads, and idle() then runs whatever they posted back.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ocrRuns())
        // The OCR never finished, so the last toast is still the earlier one and the NIK field
        // stays empty.
        assertEquals("Kamera tidak tersedia" to "", toast() to dashboard.text(R.id.nikEditText))
    }

    @Test
    fun theChangedAdminPasswordIsNeededAtTheNextLoginAndLogoutClearsTheSession() {
        val dashboard = dashboard("camat.depok@sinoman.test")
        dashboard.click(R.id.changePasswordButton)
        val dialog = alert()
        fun save(password: String) {
            dialog.findViewById<EditText>(R.id.newPasswordEditText)!!.setText(password)
            dialog.findViewById<View>(R.id.saveButton)!!.performClick()
        }
        save("pendek")
        val buttons = dialog.findViewById<View>(R.id.buttonContainer)!!
        // While the request is in flight, the progress bar is shown and the buttons are hidden.
        assertEquals(View.VISIBLE to View.GONE, dialog.findViewById<View>(R.id.progressBar)!!.visibility to buttons.visibility)
        waitUntil { toast() != null }
        // The backend's validation message is shown prefixed with its field name.
        assertEquals("password: Password minimal 8 karakter", toast())
        // After a refusal the dialog stays open and the buttons return.
        assertTrue(dialog.isShowing && buttons.visibility == View.VISIBLE)

        // A later login with "rahasia789" succeeds, so the surrounding spaces are trimmed before
        // saving.
        save("  rahasia789 ")
        waitUntil { !dialog.isShowing }
        assertEquals("Password berhasil diubah", toast())
        // loginAs without a password uses its default, which the change has made invalid.
        assertEquals("Email atau password salah", runCatching { loginAs("camat.depok@sinoman.test") }.exceptionOrNull()?.message)
        assertEquals("camat.depok@sinoman.test", loginAs("camat.depok@sinoman.test", "rahasia789").email)

        // A stored draft and a registration id give logout something to wipe.
        FormData.save(dashboard, FormData().apply { name = "Draft" })
        app.getSharedPreferences("user_prefs", 0).edit().putString("id_pendaftaran", "RTLH-00001").commit()
        dashboard.click(R.id.logoutButton)
        assertEquals("Konfirmasi Keluar" to "Apakah Anda yakin ingin keluar dari aplikasi?", alert().title to alert().message)
        alert().press(AlertDialog.BUTTON_POSITIVE)
        val login = shadowOf(dashboard).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Starting a new task and clearing the old one keeps Back from returning to the dashboard.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(dashboard.isFinishing && TokenManager.getToken() == null && SessionManager(app).getToken() == null)
        // Only the is_logged_in flag, set to false, is left in user_prefs; the registration id is
        // removed.
        assertEquals(mapOf("is_logged_in" to false), app.getSharedPreferences("user_prefs", 0).all)
        // After logout, loading the draft yields an empty name.
        assertEquals("", FormData.load(app).name)
    }
}

/*
 * Exercises DashboardActivity against TestBackend.stub. It covers the NIK eligibility check with
 * its input rules, cache marker and error recovery, the image carousel, the registration status
 * with a document upload, and the bottom navigation. The helpers read screen state from view
 * visibility and from the NIK field's TextInputLayout error. Asynchronous work is awaited with
 * waitUntil, and navigation is read from Robolectric's started-activity records. Tests that need
 * server data log in first with loginAs.
 */
package com.alrezo.sinoman

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.alrezo.sinoman.UserScreens.app
import com.alrezo.sinoman.UserScreens.loginAs
import com.alrezo.sinoman.UserScreens.served
import com.alrezo.sinoman.UserScreens.start
import com.alrezo.sinoman.UserScreens.started
import com.alrezo.sinoman.UserScreens.text
import com.alrezo.sinoman.api.SessionManager
import com.alrezo.sinoman.api.TokenManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The citizen's home screen against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    /**
     * True only for VISIBLE. INVISIBLE and GONE both count as hidden.
     */
    private fun DashboardActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Types [nik], taps [button] and gives the NIK field's error. */
    private fun DashboardActivity.check(nik: String, button: Int = R.id.validateButton): CharSequence? {
        findViewById<TextInputEditText>(R.id.nikEditText).setText(nik)
        findViewById<Button>(button).performClick()
        // Null means the input passed the screen's own validation.
        return findViewById<TextInputLayout>(R.id.nikInputLayout).error
    }

    @Test
    fun nikCheckRefusesBadInputShowsTheRecordItsCacheMarkAndRetriesAfterAnError() {
        loginAs("warga@sinoman.test")
        val a = start<DashboardActivity>()
        // Each bad input is rejected on the screen: blank text, a 12-digit NIK, and 16 characters
        // that include letters each give their own error, and neither loading nor result appears.
        assertEquals("NIK tidak boleh kosong", a.check("  "))
        assertEquals("NIK harus 16 digit", a.check("340401123456"))
        assertEquals("NIK hanya boleh berisi angka", a.check("34040112345600ab"))
        assertTrue(!a.visible(R.id.loadingSection) && !a.visible(R.id.resultSection))

        // A seeded 16-digit NIK passes validation. The first fetch must show the record with the
        // cache marker hidden.
        assertEquals(null, a.check("3404011234560001"))
        waitUntil { a.visible(R.id.resultSection) }
        assertEquals(listOf("ELIGIBLE", "3404011234560001", "Budi Santoso", "Memenuhi syarat bantuan perumahan"),
            listOf(R.id.statusText, R.id.nikResult, R.id.namaResult, R.id.keteranganResult).map { a.text(it) })
        assertTrue(!a.visible(R.id.cacheIndicator) && a.visible(R.id.inputSection) && !a.visible(R.id.loadingSection))

        // The same NIK again must bring up the cache marker.
        a.check("3404011234560001")
        waitUntil { a.visible(R.id.resultSection) }
        assertTrue(a.visible(R.id.cacheIndicator))

        // A token the stand-in no longer knows: its 401 shows in the error section; retry then works.
        TokenManager.saveToken("kedaluwarsa")
        // A NIK not checked before, so the answer has to come from the backend with the unknown
        // token.
        a.check("3404021234560099")
        waitUntil { a.visible(R.id.errorSection) }
        assertEquals("Unauthenticated.", a.text(R.id.errorText))
        assertTrue(a.visible(R.id.manualCheckButton) && !a.visible(R.id.resultSection))
        // Puts the session's token back into TokenManager so the retry is authenticated.
        TokenManager.saveToken(SessionManager(app).getToken()!!)
        // The retry must resend the last NIK, 3404021234560099, whose record is TIDAK ELIGIBLE.
        a.findViewById<Button>(R.id.retryButton).performClick()
        waitUntil { a.visible(R.id.resultSection) }
        assertEquals("TIDAK ELIGIBLE", a.text(R.id.statusText))
        assertEquals("Joko Susilo", a.text(R.id.namaResult))
        assertTrue(!a.visible(R.id.errorSection))
    }

    @Test
    fun aCarouselTapOpensTheFullScreenImage() {
        val a = start<DashboardActivity>()
        // ViewPager2 holds its pages in an inner RecyclerView at child 0. The first page's holder
        // exists only after layout, which is why the test waits for it.
        val pages = a.findViewById<ViewPager2>(R.id.imageCarouselViewPager).getChildAt(0) as RecyclerView
        waitUntil { pages.findViewHolderForAdapterPosition(0) != null }
        pages.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(FullScreenImageActivity::class.java.name, intent.component!!.className)
        // The first page must pass its drawable and its category as extras.
        assertEquals(R.drawable.carousel_image1, intent.getIntExtra("imageResId", 0))
        assertEquals("Rumah Tidak Layak Huni (RTLH)", intent.getStringExtra("kategori"))
    }

    @Test
    fun theRegistrationStatusIsFetchedAndAPickedDocumentReachesTheStandIn() {
        loginAs("warga@sinoman.test")
        val a = start<DashboardActivity>()
        waitUntil { a.text(R.id.verificationStatusTextView) == "Proses Verifikasi" }
        assertEquals("RTLH (No. RTLH-00001)", a.text(R.id.assistanceTypeTextView))
        // An RTLH registration shows only the RTLH document section.
        assertTrue(a.visible(R.id.rtlhDocumentsSection) && !a.visible(R.id.rusunDocumentsSection))

        a.findViewById<Button>(R.id.btnUploadKtp).performClick()
        // nextStartedActivityForResult keeps the request, so receiveResult below can answer it.
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // The test plays the file picker: a FileProvider content:// Uri of a file it wrote.
        Robolectric.setupContentProvider(FileProvider::class.java)
        val file = File(a.filesDir, "scan_ktp.pdf").apply { writeText("%PDF-1.4 KTP Budi") }
        val uri = FileProvider.getUriForFile(a, "com.alrezo.sinoman.provider", file)
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        // Read right after receiveResult, with no wait, so the uploading text must be set at once.
        assertEquals("Mengunggah...", a.text(R.id.ktpStatusText))
        waitUntil { a.text(R.id.ktpStatusText) == "Sudah diunggah" }
        // single fails if the registration holds no ktp document or holds more than one.
        val doc = TestBackend.stub.findRegistration("RTLH-00001")!!.documents.single { it.kategori == "ktp" }
        // Compares what served returns for the stored path with the text written to the picked
        // file.
        assertEquals("%PDF-1.4 KTP Budi", String(served(doc.path)))
    }

    @Test
    fun theBottomNavigationOpensEveryTab() {
        loginAs("warga@sinoman.test")
        val tabs = mapOf(R.id.nav_notifications to NotificationsActivity::class.java, R.id.nav_help to HelpActivity::class.java,
            R.id.nav_profile to BeforeProfileActivity::class.java, R.id.nav_form to FormPage2Activity::class.java)
        for ((tab, screen) in tabs) {
            // A fresh dashboard each round, because every tab starts its screen and finishes the
            // dashboard.
            val a = start<DashboardActivity>()
            // The form tab picks the registrations list once the stand-in's status is in.
            waitUntil { a.text(R.id.verificationStatusTextView) == "Proses Verifikasi" }
            // Setting selectedItemId runs the item listener just as a tap would.
            a.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = tab
            assertEquals(screen.name, a.started())
            assertTrue(a.isFinishing)
        }
    }
}

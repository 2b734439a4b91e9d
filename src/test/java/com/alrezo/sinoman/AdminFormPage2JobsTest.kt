/*
 * Runs the admin's registration history screen against the stubbed backend. An account with two
 * submissions sees both rows with their type, status, date, score and region, while an account
 * with none sees the empty text and a toast. The first test then follows the new-registration
 * button, which clears the saved FormData draft, into the assistance-type choice and on to the
 * RTLH or Rusun form. It ends by checking that Back returns to the dashboard. Each test clears the
 * token and logs in anew, so no session carries over between tests.
 */
package com.alrezo.sinoman

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.admintest.*
import com.alrezo.sinoman.api.TokenManager
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The admin's own registrations (AdminFormPage2Activity) and a new registration through AdminFormActivity. */
@RunWith(RobolectricTestRunner::class)
class AdminFormPage2JobsTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Before fun setUp() = TokenManager.clearToken()

    @Test
    fun theAccountsSubmissionsAreListedAndANewOneGoesThroughTheChoiceToTheForms() {
        loginAs("dukuh.karangmalang@sinoman.test") // submitted RTLH-00002 and RUSUN-00003
        val page = launch<AdminFormPage2Activity>()
        val list = page.findViewById<RecyclerView>(R.id.registrationsRecyclerView)
        waitUntil { list.childCount == 2 }
        assertTrue(list.isShown && !page.shown(R.id.emptyRegistrationsTextView))
        val rows = (0..1).map { row -> listOf(R.id.registrationTypeTextView, R.id.registrationStatusTextView, R.id.tglDaftarText,
            R.id.scoreTextView, R.id.locationTextView).map { list.getChildAt(row).findViewById<TextView>(it).text.toString() } }
        // Rows come newest first: the Rusun submission, dated three days after the RTLH one, leads
        // the list.
        assertEquals(listOf(listOf("RUSUN - RUSUN-00003", "Proses Verifikasi", "2025-01-15", "Skor: 31", "Sleman"),
            listOf("RTLH - RTLH-00002", "Terverifikasi", "2025-01-12", "Skor: 74", "Sleman")), rows)

        // A stale draft saved beforehand must be gone after the button is pressed, so a new
        // registration never starts prefilled.
        FormData.save(page, FormData().apply { name = "Draft lama" })
        page.click(R.id.buttonBuatPendaftaranBaru)
        assertEquals("", FormData.load(app).name)
        val choose = shadowOf(page).nextStartedActivity
        assertEquals(AdminFormActivity::class.java.name, choose.component!!.className)

        // Each pass launches a fresh choice screen from the same captured intent. With no option
        // ticked, the screen only toasts and stays open; each radio button opens its own form and
        // finishes the choice screen.
        for ((option, form) in listOf(null to null, R.id.houseAssistanceRadioButton to AdminFormRtlhActivity::class.java,
                R.id.apartmentAssistanceRadioButton to AdminFormRusunActivity::class.java)) {
            val choice = launch<AdminFormActivity>(choose)
            option?.let { choice.tick(it) }
            choice.click(R.id.nextButton)
            if (form == null) assertEquals("Pilih jenis bantuan", toast())
            else assertEquals(form.name, shadowOf(choice).nextStartedActivity.component!!.className)
            assertEquals(form != null, choice.isFinishing)
        }

        page.onBackPressed()
        assertEquals(AdminDashboardActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
    }

    @Test
    fun anAccountWithoutSubmissionsSeesTheEmptyList() {
        loginAs("superadmin@sinoman.test")
        val page = launch<AdminFormPage2Activity>()
        waitUntil { toast() != null }
        assertEquals("Belum ada pendaftaran.", toast())
        assertTrue(page.shown(R.id.emptyRegistrationsTextView) && !page.shown(R.id.registrationsRecyclerView))
    }
}

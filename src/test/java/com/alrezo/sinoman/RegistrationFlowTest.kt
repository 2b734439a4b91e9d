/*
 * Walks through the registration screens against the test backend. The form chooser is checked for
 * its validation and its two target screens. A citizen whose Rusun registration was rejected
 * uploads a KK document from the dashboard and deletes the registration from the list. The
 * dashboard then reports no registration, and its form tab opens the chooser. Next, a new RTLH
 * form is submitted through FormRepository and appears in both the list and the dashboard. The
 * dashboard helper also checks which screen the form tab opens, and rows turns each list row into
 * one comparable string.
 */
package com.alrezo.sinoman

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.UserScreens.app
import com.alrezo.sinoman.UserScreens.loginAs
import com.alrezo.sinoman.UserScreens.served
import com.alrezo.sinoman.UserScreens.start
import com.alrezo.sinoman.UserScreens.started
import com.alrezo.sinoman.UserScreens.text
import com.alrezo.sinoman.UserScreens.toast
import com.alrezo.sinoman.api.repository.FormRepository
import com.alrezo.sinoman.utils.NetworkResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The form screens, the user's registrations list and the dashboard status around them. */
@RunWith(RobolectricTestRunner::class)
class RegistrationFlowTest {
    companion object {
        /**
         * Only reads TestBackend.stub, so its initialisation runs before any test in this class.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Test
    fun theFormScreenHandsOnToTheRtlhAndRusunForms() {
        val a = start<FormActivity>()
        a.findViewById<Button>(R.id.nextButton).performClick()
        assertEquals("Pilih jenis bantuan terlebih dahulu", toast())
        // No screen is started while no assistance type is chosen.
        assertNull(a.started())
        // Each radio button is paired with the screen class whose name started() should return.
        for ((choice, form) in listOf(R.id.houseAssistanceRadioButton to AdminFormRtlhActivity::class.java,
                R.id.apartmentAssistanceRadioButton to AdminFormRusunActivity::class.java)) {
            a.findViewById<RadioButton>(choice).performClick()
            a.findViewById<Button>(R.id.nextButton).performClick()
            assertEquals(form.name, a.started())
        }
        // The chooser stays open after it starts a form.
        assertTrue(!a.isFinishing) // Back from the form returns here
    }

    /** The dashboard once the stand-in's status is in; gives the screen its form tab opens. */
    private fun dashboard(status: String, type: String): String? {
        // Each call starts a new dashboard, so it reflects the backend's state at that moment.
        val a = start<DashboardActivity>()
        waitUntil { a.text(R.id.verificationStatusTextView) == status }
        assertEquals(type, a.text(R.id.assistanceTypeTextView))
        // Selecting the tab in code runs its selection handling, and the screen it starts depends
        // on whether a registration exists.
        a.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_form
        return a.started()
    }

    /** The registrations list once loaded: each row's type, status and whether it can be deleted. */
    private fun FormPage2Activity.rows(): List<String> {
        // Rows are read through their holders, so every position must be laid out; callers wait
        // for position 0 first.
        val list = findViewById<RecyclerView>(R.id.registrationsRecyclerView)
        return (0 until list.adapter!!.itemCount).map { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            // Joins type, status and score with " | ", and appends "hapus" only when the delete
            // button is visible, as in "RUSUN - RUSUN-00004 | Ditolak | Skor: 10 | hapus".
            listOf(R.id.registrationTypeTextView, R.id.registrationStatusTextView, R.id.scoreTextView)
                .joinToString(" | ") { row.findViewById<TextView>(it).text } +
                if (row.findViewById<View>(R.id.deleteButton).visibility == View.VISIBLE) " | hapus" else ""
        }
    }

    @Test
    fun aRejectedRegistrationIsDeletedANewOneIsListedAndTheDashboardFollows() {
        loginAs("siti@sinoman.test")
        // With a rejected registration, the form tab opens the registrations list.
        assertEquals(FormPage2Activity::class.java.name, dashboard("Ditolak", "Rusun (No. RUSUN-00004)"))
        // A Rusun registration's documents go to the Rusun upload.
        val home = start<DashboardActivity>()
        // The Rusun documents section appears only once the registration has loaded.
        waitUntil { home.findViewById<View>(R.id.rusunDocumentsSection).visibility == View.VISIBLE }
        home.findViewById<Button>(R.id.btnUploadRusunKk).performClick()
        val picker = shadowOf(home).nextStartedActivityForResult.intent
        // The backend must serve this exact text back.
        val kk = File(home.filesDir, "kk.pdf").apply { writeText("%PDF KK Siti") }
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(kk)))
        waitUntil { home.text(R.id.rusunKkStatusText) == "Sudah diunggah" }
        // single fails the test unless exactly one kk document is attached.
        assertEquals("%PDF KK Siti", String(served(TestBackend.stub.findRegistration("RUSUN-00004")!!.documents.single { it.kategori == "kk" }.path)))

        val list = start<FormPage2Activity>()
        waitUntil { list.findViewById<RecyclerView>(R.id.registrationsRecyclerView).findViewHolderForAdapterPosition(0) != null }
        assertEquals(listOf("RUSUN - RUSUN-00004 | Ditolak | Skor: 10 | hapus"), list.rows())
        list.findViewById<RecyclerView>(R.id.registrationsRecyclerView).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<Button>(R.id.deleteButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs pending main-thread work after the dialog is confirmed, before the toast is polled.
        ShadowLooper.idleMainLooper()
        waitUntil { toast() == "Pendaftaran berhasil dihapus" }
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.emptyRegistrationsTextView).visibility)
        // The registration is gone from the backend, not only from the list.
        assertNull(TestBackend.stub.findRegistration("RUSUN-00004"))
        // With no registration, the dashboard shows "-" as the type, and its form tab opens the
        // chooser.
        assertEquals(FormActivity::class.java.name, dashboard("Belum ada pendaftaran", "-"))

        list.findViewById<Button>(R.id.buttonBuatPendaftaranBaru).performClick()
        assertEquals(FormActivity::class.java.name, list.started())
        // Only a few fields are set; the score of 41 is what the list shows later.
        val form = FormData().apply { name = "Siti Aminah"; nik = "3404021234560044"; locationKabupaten = "Sleman"; rtlhHouseSize = 3; totalScore = 41 }
        val sent = runBlocking {
            // Submitted through the repository, not through the form screens.
            FormRepository(app).let { it.submitFormData(it.createFormSubmissionRequest(form, "RTLH", "20/02/2025")) }
        }
        // The cast fails the test unless submission succeeded, and the id assigned by the backend
        // is reused in the expected rows.
        val id = (sent as NetworkResult.Success).data.data!!.idPendaftaran

        val again = start<FormPage2Activity>()
        waitUntil { again.findViewById<RecyclerView>(R.id.registrationsRecyclerView).findViewHolderForAdapterPosition(0) != null }
        // A registration still under verification shows no delete button, so its row has no
        // "hapus" suffix.
        assertEquals(listOf("RTLH - $id | Proses Verifikasi | Skor: 41"), again.rows())
        assertEquals(FormPage2Activity::class.java.name, dashboard("Proses Verifikasi", "RTLH (No. $id)"))
    }
}

/*
 * Submits a Rusun registration and checks that the stubbed backend stores it and the admin list
 * shows it. A second test checks that closing the form mid-send leaves no error dialog behind. A
 * Geocoder shadow answers every reverse lookup with one fixed address whose feature name carries
 * the latitude, so the region fields filled after a location pick can be predicted. Each form is
 * driven through an ActivityController, so it can be recreated or destroyed at chosen moments.
 */
package com.alrezo.sinoman

import android.location.Address
import android.location.Geocoder
import android.view.View
import com.alrezo.sinoman.admintest.*
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** The admin Rusun form: its questions and vulnerable-member checkboxes, location, validation and submit. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AdminFormRusunJobsTest.Places::class])
class AdminFormRusunJobsTest {
    /** The device's geocoder: every point lies in Mlati, Sleman, in a padukuhan named after its latitude. */
    @Implements(Geocoder::class)
    class Places {
        /**
         * Any point yields the same single address, except that the padukuhan text includes the
         * latitude: -7.8012 gives "Padukuhan -7.8012".
         */
        @Implementation protected fun getFromLocation(lat: Double, lng: Double, max: Int) = listOf(Address(Locale.ROOT).apply {
            subAdminArea = "Kabupaten Sleman"; locality = "Mlati"; subLocality = "Sendangadi"; featureName = "Padukuhan $lat" })
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Before fun setUp() = TokenManager.clearToken()

    @Test
    fun aRusunRegistrationReachesTheStandInWithItsAnswersAndAppearsInTheAdminList() {
        loginAs("lurah.caturtunggal@sinoman.test")
        val screen = Robolectric.buildActivity(AdminFormRusunActivity::class.java).setup()
        var form = screen.get()
        // Only a 10-digit NIK is set, so the first save reports the empty name, the short NIK and
        // the missing agreement.
        form.type(R.id.nikEditText, "3404011234")
        form.click(R.id.saveButton)
        assertEquals(listOf("Wajib diisi", "NIK harus 16 digit"), listOf(form.error(R.id.nameInputLayout), form.error(R.id.nikInputLayout)))
        assertEquals("Anda harus menyetujui pernyataan", toast())

        form.type(R.id.nameEditText to "Wulan Sari", R.id.nikEditText to "3404014107900002", R.id.nokkEditText to "3404014107909002",
            R.id.birthplaceEditText to "Bantul", R.id.phoneEditText to "085600001111 ", R.id.emailEditText to "wulan@contoh.test",
            R.id.signatureEditText to "Wulan Sari")
        form.tick(R.id.femaleRadioButton)
        // The eleven option scores sum to 32.
        val chosen = answers("rusunDomicileStatus4 domicile_status 4, rusunHeadOfFamilyStatus3 head_of_family_status 3, " +
            "rusunEmploymentStatus1 employment_status 1, rusunFamilyMembersCount2 family_members_count 2, rusunMonthlyIncome5 monthly_income 5, " +
            "rusunMonthlyExpenses2 monthly_expenses 2, rusunVehicleOwnership2 vehicle_ownership 2, rusunJarakTempatKerja4 jarak_tempat_kerja 4, " +
            "rusunPendidikan3 pendidikan 3, rusunBPJS1 bpjs 3, rusunBantuanPemerintah3 bantuan_pemerintah 3")
        chosen.forEach { form.tick(it.first) }
        // Ticking the first two vulnerable-member boxes is expected to give bitmask 3.
        form.tick(R.id.rusunVulnerableMembers1, R.id.rusunVulnerableMembers2, R.id.agreementCheckBox)
        form.pickLocation(R.id.rusunSelectLocationButton, -7.8012, 110.3647, "Rusunawa Jongke Blok B")
        assertEquals(listOf("Mlati", "Sendangadi", "Padukuhan -7.8012"), // the region of the picked point
            listOf(R.id.rusunKapanewonEditText, R.id.rusunKelurahanEditText, R.id.rusunPadukuhanEditText).map { form.text(it) })
        // The geocoded padukuhan is overwritten by hand, and the sent record must carry the typed
        // value.
        form.type(R.id.rusunPadukuhanEditText, "Jongke")
        form = screen.recreate().get() // rotated: the picked point stays
        form.click(R.id.saveButton)
        waitUntil { form.isFinishing }
        assertEquals("Data Rusun berhasil dikirim!", toast())

        val listed = runBlocking { AdminDataRepository(app).getRusunPendaftarList() } as NetworkResult.Success
        val item = listed.data.data!!.single { it.nik == "3404014107900002" }
        // The list shows 32, the score of the eleven answers alone, so the bitmask is not added to
        // it.
        assertEquals("Wulan Sari" to 32, item.nama to item.score)
        val sent = TestBackend.stub.findRegistration(item.idPendaftaran)!!
        val rusun = sent.form.getAsJsonObject("pertanyaan_rusun")
        assertEquals(chosen.map { it.third } + listOf(3, 32), (chosen.map { it.second } + listOf("vulnerable_members_bitmask", "total_score"))
            .map { rusun[it].asInt })
        val place = sent.form.getAsJsonObject("lokasi")
        // The kabupaten is sent as the geocoder's sub-admin area, unchanged, and the phone is sent
        // without its trailing space.
        assertEquals(listOf("RUSUN", "Perempuan", "085600001111", "Rusunawa Jongke Blok B", "Sendangadi", "Jongke", "-7.8012", "Kabupaten Sleman"),
            listOf(sent.form["jenis_bantuan"], sent.form["jenis_kelamin"], sent.form["telepon"], place["alamat"], place["kelurahan"],
                place["padukuhan"], place["latitude"], place["kabupaten"]).map { it.asString })
    }

    @Test
    fun aFormClosedWhileItIsSentShowsNoError() {
        loginAs("lurah.caturtunggal@sinoman.test")
        val screen = Robolectric.buildActivity(AdminFormRusunActivity::class.java).setup()
        // A name, a NIK and the agreement are enough to pass validation and start the upload with
        // its loading dialog.
        screen.get().type(R.id.nameEditText to "Wulan Sari", R.id.nikEditText to "3404014107900003")
        screen.get().tick(R.id.agreementCheckBox)
        screen.get().findViewById<View>(R.id.saveButton).performClick() // sending
        val loading = ShadowDialog.getLatestDialog()
        screen.pause().stop().destroy() // e.g. rotated meanwhile
        // The loading dialog must close once the activity is gone, and no later dialog, such as an
        // error alert, may replace it as the latest.
        waitUntil { !loading.isShowing }
        assertSame(loading, ShadowDialog.getLatestDialog())
    }
}

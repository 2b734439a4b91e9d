package com.alrezo.sinoman

import com.alrezo.sinoman.admintest.*
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin Rusun form: its questions and vulnerable-member checkboxes, location, validation and submit. */
@RunWith(RobolectricTestRunner::class)
class AdminFormRusunJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Before fun setUp() = TokenManager.clearToken()

    @Test
    fun aRusunRegistrationReachesTheStandInWithItsAnswersAndAppearsInTheAdminList() {
        loginAs("lurah.caturtunggal@sinoman.test")
        val form = launch<AdminFormRusunActivity>()
        form.type(R.id.nikEditText, "3404011234")
        form.click(R.id.saveButton)
        assertEquals(listOf("Wajib diisi", "NIK harus 16 digit"), listOf(form.error(R.id.nameInputLayout), form.error(R.id.nikInputLayout)))
        assertEquals("Anda harus menyetujui pernyataan", toast())

        form.type(R.id.nameEditText to "Wulan Sari", R.id.nikEditText to "3404014107900002", R.id.nokkEditText to "3404014107909002",
            R.id.birthplaceEditText to "Bantul", R.id.phoneEditText to "085600001111 ", R.id.emailEditText to "wulan@contoh.test",
            R.id.signatureEditText to "Wulan Sari")
        form.tick(R.id.femaleRadioButton)
        val chosen = answers("rusunDomicileStatus4 domicile_status 4, rusunHeadOfFamilyStatus3 head_of_family_status 3, " +
            "rusunEmploymentStatus1 employment_status 1, rusunFamilyMembersCount2 family_members_count 2, rusunMonthlyIncome5 monthly_income 5, " +
            "rusunMonthlyExpenses2 monthly_expenses 2, rusunVehicleOwnership2 vehicle_ownership 2, rusunJarakTempatKerja4 jarak_tempat_kerja 4, " +
            "rusunPendidikan3 pendidikan 3, rusunBPJS1 bpjs 3, rusunBantuanPemerintah3 bantuan_pemerintah 3")
        chosen.forEach { form.tick(it.first) }
        form.tick(R.id.rusunVulnerableMembers1, R.id.rusunVulnerableMembers2, R.id.agreementCheckBox)
        form.pickLocation(R.id.rusunSelectLocationButton, -7.8012, 110.3647, "Rusunawa Jongke Blok B")
        form.type(R.id.rusunKapanewonEditText to "Mlati", R.id.rusunKelurahanEditText to "Sendangadi", R.id.rusunPadukuhanEditText to "Jongke")
        form.click(R.id.saveButton)
        waitUntil { form.isFinishing }
        assertEquals("Data Rusun berhasil dikirim!", toast())

        val listed = runBlocking { AdminDataRepository(app).getRusunPendaftarList() } as NetworkResult.Success
        val item = listed.data.data!!.single { it.nik == "3404014107900002" }
        assertEquals("Wulan Sari" to 32, item.nama to item.score)
        val sent = TestBackend.stub.findRegistration(item.idPendaftaran)!!
        val rusun = sent.form.getAsJsonObject("pertanyaan_rusun")
        assertEquals(chosen.map { it.third } + listOf(3, 32), (chosen.map { it.second } + listOf("vulnerable_members_bitmask", "total_score"))
            .map { rusun[it].asInt })
        assertEquals(listOf("RUSUN", "Perempuan", "085600001111", "Rusunawa Jongke Blok B", "Sendangadi"), listOf(sent.form["jenis_bantuan"],
            sent.form["jenis_kelamin"], sent.form["telepon"], sent.form.getAsJsonObject("lokasi")["alamat"],
            sent.form.getAsJsonObject("lokasi")["kelurahan"]).map { it.asString })
    }
}

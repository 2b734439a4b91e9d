/*
 * Drives the RTLH registration form from empty to accepted against the stubbed backend. Each save
 * press stops at the next unmet stage, in this order: field errors with the gender toast, the
 * house-condition questions, the ten photos, the agreement, and finally the backend's answer. A
 * duplicate NIK is refused with a dialog while the FormData draft stays saved; with a new NIK the
 * form finishes and the draft is cleared. The stored registration is then found through the admin
 * list, and its answers, score, personal fields, location, status and photos are compared with
 * what was entered.
 */
package com.alrezo.sinoman

import android.Manifest
import com.alrezo.sinoman.admintest.*
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The admin RTLH form: personal data, the 22 scored questions, location, the ten house photos, validation and submit. */
@RunWith(RobolectricTestRunner::class)
class AdminFormRtlhJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }

        /** The option chosen for each question, its key in pertanyaan_rtlh and the score the form gives it. */
        val ANSWERS = answers("rtlhDomicileStatus3 domicile_status 3, rtlhDependentsCount5 dependents_count 5, " +
            "rtlhEmploymentStatus2 employment_status 2, rtlhMonthlyIncome1 monthly_income 5, rtlhMonthlyExpenses4 monthly_expenses 2, " +
            "rtlhVehicleOwnership3 vehicle_ownership 3, rtlhHousingOwnershipStatus1 housing_ownership_status 1, " +
            "rtlhOwnershipProof1 ownership_proof 1, rtlhOwnershipProofType2 ownership_proof_type 2, rtlhHouseSize2 house_size 2, " +
            "rtlhFloorType4 floor_type 4, rtlhRoofType3 roof_type 3, rtlhWallType1 wall_type 5, rtlhVentilation1 ventilation 1, " +
            "rtlhDrinkingWaterSource2 drinking_water_source 3, rtlhLightingSource3 lighting_source 3, rtlhCookingFuel2 cooking_fuel 3, " +
            "rtlhToiletFacility1 toilet_facility 3, rtlhPenyakitKronis2 penyakit_kronis 2, rtlhPendidikan1 pendidikan 4, rtlhBPJS3 bpjs 1, " +
            "rtlhBantuanPemerintah2 bantuan_pemerintah 2")
        /**
         * Pairs each upload button id with the photo category the backend should record for it.
         */
        val PHOTOS = ("Lantai lantai, Atap atap, Dinding dinding, Sanitasi sanitasi, SumberAir sumberair, RuangKeluarga ruangkeluarga, " +
            "RuangKamar ruangkamar, RuangKamarMandi ruangmandi, RuangDapur ruangdapur, Teras teras").split(", ")
            .map { it.split(" ").let { (button, kategori) -> id("btnUpload$button") to kategori } }
    }

    @Before fun setUp() {
        TokenManager.clearToken()
        installFileProvider()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        loginAs("lurah.caturtunggal@sinoman.test")
    }

    @Test
    fun aValidatedRegistrationReachesTheStandInWithItsScoreAndTenPhotosOnceItsNikIsNew() {
        val form = launch<AdminFormRtlhActivity>()
        // Only a 5-digit NIK and a malformed email are set; everything else is left empty.
        form.type(R.id.nikEditText to "12345", R.id.emailEditText to "bukan-email")
        form.click(R.id.saveButton)
        assertEquals(listOf("Wajib diisi", "NIK harus 16 digit", "No. KK harus 16 digit", "Tempat lahir wajib diisi", "No. HP wajib diisi",
            "Email tidak valid", "Nama terang wajib diisi"), listOf(R.id.nameInputLayout, R.id.nikInputLayout, R.id.nokkInputLayout,
            R.id.birthplaceInputLayout, R.id.phoneInputLayout, R.id.emailInputLayout, R.id.signatureInputLayout).map { form.error(it) })
        assertEquals("Pilih jenis kelamin", toast())

        form.type(R.id.nameEditText to "Sutarno", R.id.nikEditText to "3404011234560001", R.id.nokkEditText to "3404011234569801",
            R.id.birthplaceEditText to "Sleman", R.id.phoneEditText to " 081234567890 ", R.id.emailEditText to "sutarno@contoh.test",
            R.id.signatureEditText to "Sutarno")
        form.tick(R.id.maleRadioButton)
        form.click(R.id.saveButton)
        assertNull(form.error(R.id.nikInputLayout))
        assertEquals("Harap lengkapi semua pertanyaan kondisi rumah", toast())

        // Proof option 2 keeps the proof-type question hidden. Ticking the answers, which include
        // option 1, must then reveal it.
        form.tick(R.id.rtlhOwnershipProof2)
        assertFalse(form.shown(R.id.rtlhOwnershipProofTypeLabel) || form.shown(R.id.rtlhOwnershipProofTypeRadioGroup))
        ANSWERS.forEach { (option, _, _) -> form.tick(option) }
        assertTrue(form.shown(R.id.rtlhOwnershipProofTypeLabel) && form.shown(R.id.rtlhOwnershipProofTypeRadioGroup))
        form.click(R.id.saveButton)
        assertEquals("Harap unggah semua 10 foto kondisi rumah", toast())

        PHOTOS.forEachIndexed { i, (button, kategori) -> // the camera for even ones, the gallery for odd; the bytes name the category
            val photo = JPEG + kategori.toByteArray()
            form.pickPhoto(button, camera = i % 2 == 0, gallery = galleryUri("$kategori.jpg", photo), bytes = photo)
            assertEquals("✓ Foto Terunggah", form.text(button))
        }
        form.click(R.id.saveButton)
        assertEquals("Anda harus menyetujui pernyataan kebenaran data", toast())

        // The location and regions are filled only after the agreement toast, so the earlier save
        // did not stop on them.
        form.pickLocation(R.id.selectLocationButton, -7.7713, 110.3867, "Jl. Karangmalang No. 9")
        form.type(R.id.kapanewonEditText to "Depok", R.id.kelurahanEditText to "Caturtunggal", R.id.padukuhanEditText to "Karangmalang")
        form.tick(R.id.agreementCheckBox)
        form.click(R.id.saveButton)
        val refused = awaitAlert() // this NIK is registered already (RTLH-00001)
        assertEquals("Gagal Mengirim Data" to "NIK sudah terdaftar", refused.title to refused.message)
        assertEquals("3404011234560001" to false, FormData.load(app).nik to form.isFinishing) // kept for another try
        refused.dismiss()

        // Only the NIK changes; everything else from the refused attempt is still on screen.
        form.type(R.id.nikEditText, "3404011234567801")
        form.click(R.id.saveButton)
        waitUntil { form.isFinishing }
        assertEquals("Semua data dan foto berhasil dikirim!", toast())
        assertEquals("", FormData.load(app).nik)

        // The admin list is read through the repository from the stub, where the registration is
        // found by its new NIK to obtain its id and score.
        val listed = runBlocking { AdminDataRepository(app).getRtlhPendaftarList() } as NetworkResult.Success
        val item = listed.data.data!!.single { it.nik == "3404011234567801" }
        val sent = TestBackend.stub.findRegistration(item.idPendaftaran)!!
        val answers = sent.form.getAsJsonObject("pertanyaan_rtlh")
        assertEquals(ANSWERS.map { it.third }, ANSWERS.map { answers[it.second].asInt })
        // The score is checked three ways, and all must equal 60: the sum of the expected option
        // scores, the total_score sent in pertanyaan_rtlh, and the score shown in the list.
        assertEquals(listOf(60, 60, 60), listOf(ANSWERS.sumOf { it.third }, answers["total_score"].asInt, item.score))
        // The phone was typed with spaces around it and must be sent trimmed.
        assertEquals(listOf("Sutarno", "Laki-laki", "081234567890", "3404011234569801", "RTLH"),
            listOf("nama", "jenis_kelamin", "telepon", "no_kk", "jenis_bantuan").map { sent.form[it].asString })
        val lokasi = sent.form.getAsJsonObject("lokasi")
        assertEquals(listOf("-7.7713", "110.3867", "Jl. Karangmalang No. 9", "Depok", "Karangmalang"),
            listOf("latitude", "longitude", "alamat", "kapanewon", "padukuhan").map { lokasi[it].asString })
        // A new registration is expected to await verification.
        assertEquals("PERLU_VERIFIKASI", sent.form.getAsJsonObject("pkp_validation")["status"].asString)
        // Categories are sorted before comparing, so upload order does not matter. Each stored
        // file must hold the JPEG header plus its category name.
        assertEquals(PHOTOS.map { it.second }.sorted(), sent.photos.map { it.kategori }.sorted())
        sent.photos.forEach { assertArrayEquals(it.kategori, JPEG + it.kategori.toByteArray(), TestBackend.stub.file(it.path)) }
    }
}

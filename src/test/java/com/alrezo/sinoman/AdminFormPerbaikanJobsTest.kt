/*
 * Drives the repair form through three submits. The first, with a short NIK and a phone starting
 * 07, must flag all fifteen text fields in the order of errorLayouts and toast each unset choice.
 * The second fills identity, a picked birth date, gender and a location from the picker. Reverse
 * geocoding yields no region here, so the region fields are typed by hand, and only the repair
 * year should then remain flagged. The third completes the repair details and radios, and the
 * record the stub receives is checked field by field.
 */
package com.alrezo.sinoman

import android.app.DatePickerDialog
import android.content.DialogInterface
import com.alrezo.sinoman.admintest.*
import com.alrezo.sinoman.api.TokenManager
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The admin Perbaikan (repair) form: validation, location from the picker, the date pickers and submit. */
@RunWith(RobolectricTestRunner::class)
class AdminFormPerbaikanJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    /**
     * Kept in the order the form reports its errors, so a single list of expected messages can be
     * compared against it.
     */
    private val errorLayouts = listOf(R.id.nameInputLayout, R.id.nikInputLayout, R.id.birthplaceInputLayout, R.id.phoneInputLayout,
        R.id.locationAddressInputLayout, R.id.kabupatenLayout, R.id.kapanewonInputLayout, R.id.kelurahanInputLayout, R.id.padukuhanInputLayout,
        R.id.tahunPerbaikanLayout, R.id.bagianDiperbaikiLayout, R.id.biayaPerbaikanLayout, R.id.sumberDanaLayout, R.id.luasTanahLayout,
        R.id.luasBangunanLayout)

    /** Taps [field] and picks a date in the picker it opens. */
    private fun AdminFormPerbaikanActivity.pickDate(field: Int, year: Int, month: Int, day: Int) {
        // The picker is taken as the latest dialog, so it must be the one this tap opened. Idling
        // the main looper lets the date listener update the field before the caller reads it.
        click(field)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(year, month, day)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aRepairIsValidatedLocatedAndSent() {
        TokenManager.clearToken()
        loginAs("lurah.caturtunggal@sinoman.test")
        val form = launch<AdminFormPerbaikanActivity>()
        form.type(R.id.nikEditText to "3404-0112", R.id.phoneEditText to "0712345678")
        form.click(R.id.submitButton)
        assertEquals(listOf("Nama lengkap harus diisi", "NIK harus terdiri dari 16 digit angka", "Tempat, tanggal lahir harus diisi",
            "Nomor HP tidak valid (10-13 digit, diawali 08)", "Alamat lokasi harus diisi", "Kabupaten harus diisi", "Kecamatan harus diisi",
            "Kelurahan harus diisi", "Padukuhan harus diisi", "Tahun perbaikan harus diisi", "Bagian yang diperbaiki harus diisi",
            "Biaya perbaikan harus diisi", "Sumber dana harus diisi", "Luas tanah harus diisi", "Luas bangunan harus diisi"),
            errorLayouts.map { form.error(it) })
        for (message in listOf("Pilih jenis kelamin", "Silakan pilih lokasi tanah/bangunan", "Pilih jenis atap rumah",
                "Pilih jenis dinding rumah", "Pilih jenis lantai rumah")) assertTrue(message, ShadowToast.showedToast(message))

        form.type(R.id.nameEditText to "Paijo", R.id.nikEditText to "3404011234560777", R.id.birthplaceEditText to "Sleman,",
            R.id.phoneEditText to "+62 812-3456-7890")
        // Month 4 is May in the zero-based DatePicker, hence "17/05/1980" appended after the typed
        // place and comma.
        form.pickDate(R.id.birthplaceEditText, 1980, 4, 17) // the place before the comma stays
        assertEquals("Sleman, 17/05/1980", form.text(R.id.birthplaceEditText))
        form.tick(R.id.femaleRadioButton)

        form.pickLocation(R.id.pilihLokasiButton, -7.7829, 110.4081, "Jl. Seturan Raya 12")
        assertEquals(listOf("-7.782900", "110.408100", "Jl. Seturan Raya 12"),
            listOf(R.id.latitudeEditText, R.id.longitudeEditText, R.id.locationAddressEditText).map { form.text(it) })
        // Reverse geocoding finds nothing here (no Geocoder backend): the region fields stay for the admin to type.
        assertEquals(listOf("", "", "", ""), listOf(R.id.kabupatenEditText, R.id.kapanewonEditText, R.id.kelurahanEditText,
            R.id.padukuhanEditText).map { form.text(it) })
        form.type(R.id.kabupatenEditText to "Sleman", R.id.kapanewonEditText to "Depok", R.id.kelurahanEditText to "Caturtunggal",
            R.id.padukuhanEditText to "Seturan")
        form.click(R.id.submitButton)
        // The phone is normalised when submit runs, so the field is read after the click.
        assertEquals("081234567890", form.text(R.id.phoneEditText)) // +62 becomes 0
        // Only the first ten layouts are compared: every field before the repair year is now
        // clear.
        assertEquals(List(9) { null } + "Tahun perbaikan harus diisi", errorLayouts.take(10).map { form.error(it) })

        // The repair-year field keeps only the year of the picked date.
        form.pickDate(R.id.tahunPerbaikanEditText, 2023, 0, 1)
        assertEquals("2023", form.text(R.id.tahunPerbaikanEditText))
        form.type(R.id.bagianDiperbaikiEditText to "Atap dan dinding dapur", R.id.biayaPerbaikanEditText to "1500000",
            R.id.sumberDanaEditText to "Swadaya", R.id.luasTanahEditText to "72", R.id.luasBangunanEditText to "45.5")
        // The cost is reformatted as it is typed, with dot grouping and the "Rp " prefix.
        assertEquals("Rp 1.500.000", form.text(R.id.biayaPerbaikanEditText))
        form.tick(R.id.atapSengRadio, R.id.dindingKayuRadio, R.id.lantaiSemenRadio)
        form.click(R.id.submitButton)
        assertNull(form.error(R.id.tahunPerbaikanLayout))
        waitUntil { form.isFinishing }
        assertEquals("Form berhasil dikirim", toast())

        val sent = TestBackend.stub.perbaikan().last()
        // Numbers are sent as parsed values rather than as displayed. The six-decimal coordinates
        // go back to -7.7829 and 110.4081, land area 72 becomes "72.0", and the cost is sent
        // without its formatting.
        assertEquals(listOf("Paijo", "3404011234560777", "Sleman, 17/05/1980", "Perempuan", "081234567890", "-7.7829", "110.4081",
            "Jl. Seturan Raya 12", "Sleman", "Depok", "Caturtunggal", "Seturan", "2023", "Atap dan dinding dapur", "1500000", "Swadaya",
            "72.0", "45.5", "Seng/Asbes", "Kayu/papan", "Semen/bata"),
            listOf("nama_lengkap", "nomor_kk", "tempat_tanggal_lahir", "jenis_kelamin", "nomor_telepon", "latitude", "longitude",
                "alamat_lokasi", "kabupaten", "kecamatan", "kelurahan", "padukuhan", "tahun_perbaikan", "bagian_diperbaiki", "biaya_perbaikan",
                "sumber_dana", "luas_tanah", "luas_bangunan", "jenis_atap", "jenis_dinding", "jenis_lantai").map { sent[it].asString })
        assertFalse(sent.has("biaya_pembangunan")) // optional and left empty
    }
}

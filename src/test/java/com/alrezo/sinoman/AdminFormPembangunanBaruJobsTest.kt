/*
 * Drives the new-building form end to end on an Indonesian-locale device, where the price and area
 * formatters group thousands with a dot. It first submits an empty form whose formatted fields
 * hold only their prefix or suffix, and checks that every field and choice is reported. It then
 * fills the region, count and amounts, walks the funding-source radio groups and their
 * sub-layouts, and rejects an oversized photo and a GIF before taking one from the camera. The
 * final submit must show the success dialog and hand the stub a record whose text, plain numbers
 * and photo bytes match what was entered.
 */
package com.alrezo.sinoman

import android.Manifest
import android.text.InputType
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.alrezo.sinoman.admintest.*
import com.alrezo.sinoman.api.TokenManager
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The admin Pembangunan Baru (new building) form on an Indonesian-language device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "in-rID")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the ImageView decodes the chosen photo
class AdminFormPembangunanBaruJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    @Before fun setUp() {
        TokenManager.clearToken()
        installFileProvider()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        loginAs("lurah.caturtunggal@sinoman.test")
    }

    /** Types [digits] where the caret is, as the keyboard does. */
    private fun AdminFormPembangunanBaruActivity.key(field: Int, digits: String) =
        findViewById<EditText>(field).run { text!!.insert(selectionStart.coerceAtLeast(0), digits) }

    @Test
    fun aNewBuildingIsFormattedValidatedAndSentWithItsPhoto() {
        val form = launch<AdminFormPembangunanBaruActivity>()
        // Typing a digit and deleting it leaves the formatter's "Rp " or " m²" in place. The
        // submit below still reports both fields as empty, so the prefix or suffix alone never
        // counts as a value.
        for (field in listOf(R.id.estimasiHargaEditText, R.id.luasTanahEditText)) { // typed, then deleted: "Rp " and " m²" stay
            form.key(field, "7")
            form.findViewById<EditText>(field).text!!.run { delete(indexOf('7'), indexOf('7') + 1) }
        }
        form.click(R.id.submitButton)
        assertEquals(listOf("Nama Kab/Kota harus diisi", "Nama Kecamatan harus diisi", "Nama Kelurahan/Desa harus diisi",
            "Jumlah pembangunan harus diisi", "Estimasi harga harus diisi", "Luas tanah harus diisi", "Luas bangunan harus diisi"),
            listOf(R.id.kabKotaNameInputLayout, R.id.kecamatanInputLayout, R.id.kelurahanNameInputLayout, R.id.jumlahPembangunanInputLayout,
                R.id.estimasiHargaInputLayout, R.id.luasTanahInputLayout, R.id.luasBangunanInputLayout).map { form.error(it) })
        // showedToast searches every toast shown so far, so both choice errors are found even
        // though only one of them can be the latest.
        assertTrue(ShadowToast.showedToast("Pilih sumber dana") && ShadowToast.showedToast("Silakan upload contoh foto"))

        // Position 1 of each type spinner is expected to put "Kota" and "Kelurahan" before the
        // typed names in the sent record.
        form.findViewById<Spinner>(R.id.kabKotaTypeSpinner).setSelection(1)
        form.findViewById<Spinner>(R.id.kelurahanTypeSpinner).setSelection(1)
        // The count is typed as 0 so the next submit reaches the more-than-zero rule rather than
        // the empty-field rule.
        form.type(R.id.kabKotaNameEditText to "Yogyakarta", R.id.kecamatanEditText to "Umbulharjo", R.id.kelurahanNameEditText to "Warungboto",
            R.id.jumlahPembangunanEditText to "0")
        "150000000".forEach { form.key(R.id.estimasiHargaEditText, it.toString()) }
        "12345".forEach { form.key(R.id.luasTanahEditText, it.toString()) } // grouped with "." here, as the price is
        form.key(R.id.luasBangunanEditText, "36")
        // Whole m² ("#,###"): the keyboard offers no decimal point, whose digits would be read as a ten times larger area
        assertTrue(listOf(R.id.luasTanahEditText, R.id.luasBangunanEditText).all {
            (form.findViewById<EditText>(it).inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL) == 0 })
        // Digits arrive one at a time at the caret, so the formatter regroups after each key:
        // 150000000 ends as "Rp 150.000.000" and 12345 as "12.345 m²".
        assertEquals(listOf("Rp 150.000.000", "12.345 m²", "36 m²"),
            listOf(R.id.estimasiHargaEditText, R.id.luasTanahEditText, R.id.luasBangunanEditText).map { form.text(it) })

        // Choosing the housing-development source shows its detail group and hides the other one;
        // submitting without a detail only produces a toast.
        form.tick(R.id.pengembanganPerumahanRadioButton)
        assertTrue(form.shown(R.id.pengembanganSubLayout) && !form.shown(R.id.nonPengembanganSubLayout))
        form.click(R.id.submitButton)
        assertEquals("Jumlah pembangunan harus lebih dari 0", form.error(R.id.jumlahPembangunanInputLayout))
        assertNull(form.error(R.id.luasTanahInputLayout))
        assertTrue(ShadowToast.showedToast("Pilih jenis pengembangan/perumahan"))
        // Switching to the non-development source swaps the sub-layouts and clears the development
        // detail, so -1 (nothing checked) is expected.
        form.tick(R.id.flppRadioButton, R.id.nonPengembanganRadioButton)
        assertTrue(!form.shown(R.id.pengembanganSubLayout) && form.shown(R.id.nonPengembanganSubLayout))
        assertEquals(-1, form.findViewById<RadioGroup>(R.id.pengembanganDetailRadioGroup).checkedRadioButtonId)
        form.click(R.id.submitButton)
        assertTrue(ShadowToast.showedToast("Pilih jenis non pengembang/non perumahan"))
        form.tick(R.id.csrRadioButton)
        form.type(R.id.jumlahPembangunanEditText, "12")

        // A file one byte over 5 MiB is refused with a dialog, and so is a GIF. After both
        // refusals no preview is shown.
        form.pickPhoto(R.id.contohFotoButton, camera = false, gallery = galleryUri("besar.jpg", ByteArray(5 * 1024 * 1024 + 1)))
        assertEquals("Ukuran file terlalu besar" to "File tidak boleh lebih dari 5MB", alert().title to alert().message)
        alert().press(AlertDialog.BUTTON_POSITIVE)
        form.pickPhoto(R.id.contohFotoButton, camera = false, gallery = galleryUri("animasi.gif"))
        assertEquals("Format file tidak didukung" to "Hanya file JPG, JPEG, dan PNG yang diperbolehkan", alert().title to alert().message)
        alert().press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(form.shown(R.id.contohFotoImageView))
        // The camera photo is a JPEG header followed by a marker, so its bytes can be recognised
        // again in the uploaded file.
        form.pickPhoto(R.id.contohFotoButton, camera = true, bytes = JPEG + "contoh".toByteArray())
        assertTrue(form.shown(R.id.contohFotoImageView))
        assertEquals("✓ Foto Terpilih", form.text(R.id.contohFotoButton))

        // The success dialog comes only after the upload, so it is awaited. Pressing its positive
        // button finishes the form.
        form.click(R.id.submitButton)
        val done = awaitAlert()
        assertEquals("Berhasil" to "Data pembangunan baru berhasil disimpan", done.title to done.message)
        done.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(form.isFinishing)

        // The last record the stub received carries the region names with their type prefixes, the
        // price as plain digits and the areas as decimals (12345 becomes "12345.0"). Only the
        // chosen non-development value is sent, with no development key and no keterangan.
        val sent = TestBackend.stub.pembangunan().last()
        assertEquals(listOf("Kota Yogyakarta", "Kecamatan Umbulharjo", "Kelurahan Warungboto", "12", "150000000", "CSR", "12345.0", "36.0"),
            listOf("nama_kab_kota", "kecamatan", "kelurahan_desa", "jumlah_pembangunan", "estimasi_harga", "non_pengembangan", "luas_tanah",
                "luas_bangunan").map { sent[it].asString })
        assertFalse(sent.has("pengembangan") || sent.has("keterangan"))
        // The foto field names a path in the stub's file store, and the bytes stored there must
        // equal the camera photo.
        assertArrayEquals(JPEG + "contoh".toByteArray(), TestBackend.stub.file(sent["foto"].asString))
    }
}

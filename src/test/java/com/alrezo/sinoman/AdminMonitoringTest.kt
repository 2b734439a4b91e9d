/*
 * Exercises the BSPS and Rusun monitoring screens, whose records live in on-device storage
 * managers rather than the backend. The tests play camera and gallery themselves: pick taps a
 * photo button and chooses a source in its dialog. Then camera writes a JPEG to the URI the app
 * supplied, or gallery answers with a FileProvider content URI, each reporting RESULT_OK. fill
 * puts every editable field's id name into it before the given values, so only the fields under
 * test differ. Each flow follows the saved record into the list, the detail and the full-screen
 * photo, then deletes it.
 */
package com.alrezo.sinoman

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.AdminKit.LURAH
import com.alrezo.sinoman.AdminKit.confirm
import com.alrezo.sinoman.AdminKit.eventually
import com.alrezo.sinoman.AdminKit.jpeg
import com.alrezo.sinoman.AdminKit.loaded
import com.alrezo.sinoman.AdminKit.login
import com.alrezo.sinoman.AdminKit.start
import com.alrezo.sinoman.AdminKit.text
import com.alrezo.sinoman.AdminKit.texts
import com.alrezo.sinoman.utils.MonitoringBspsStorageManager
import com.alrezo.sinoman.utils.MonitoringRusunStorageManager
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.textfield.TextInputEditText
import com.google.mlkit.common.MlKit
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/** The BSPS and Rusun monitoring forms, lists and details (records kept on the device). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AdminMonitoringTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
    }

    /**
     * A getter, so every use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun fileProvider() {
        // FileProvider caches its roots JVM-wide, but each Robolectric test gets new directories.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The provider is registered anew after its cache is cleared, so URIs from getUriForFile
        // resolve against this test's directories.
        Robolectric.setupContentProvider(FileProvider::class.java)
    }

    /**
     * Returns a depth-first list of a view and all its descendants, used to find every text input
     * on screen.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** Fills every field a person types in with its own id name, then [values] over it. */
    private fun Activity.fill(vararg values: Pair<Int, String>) {
        // Only enabled, focusable inputs are written, so fields a person cannot type into keep
        // whatever the form puts there.
        window.decorView.all().filterIsInstance<TextInputEditText>().filter { it.isEnabled && it.isFocusable }
            .forEach { it.setText(resources.getResourceEntryName(it.id)) }
        values.forEach { (id, v) -> findViewById<TextInputEditText>(id).setText(v) }
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Taps a photo button and picks "Ambil Foto" (0) or "Pilih dari Galeri" (1) in the source dialog. */
    private fun Activity.pick(button: Int, item: Int) {
        click(button)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        ShadowLooper.idleMainLooper()
    }

    /** Plays the camera: writes a photo where the app asked and reports success. */
    private fun Activity.camera(): Uri {
        // The request must be an image capture carrying EXTRA_OUTPUT. The photo is written to that
        // URI through the content resolver, and the result returns with no data, since the app
        // reads the file it asked for.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val photo = jpeg(File(app.cacheDir, "shot.jpg"))
        app.contentResolver.openOutputStream(uri)!!.use { it.write(photo.readBytes()) }
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, null)
        return uri
    }

    /** Plays the gallery: answers the picker with a content URI of a picture. */
    private fun Activity.gallery(name: String): Uri {
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The file is shared as a content URI under the provider authority and returned as the
        // result's data.
        val uri = FileProvider.getUriForFile(app, "com.alrezo.sinoman.provider", jpeg(File(app.cacheDir, "$name.jpg")))
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        return uri
    }

    /** The detail's photos load; a tap opens the full-screen image of the first one, which loads too. */
    private fun photosOpen(detail: Activity, count: Int, first: Uri) {
        val photos = detail.findViewById<RecyclerView>(R.id.photosRecyclerView)
        // All photos must be listed, though only the first row's image is awaited and opened.
        assertEquals(count, photos.adapter!!.itemCount)
        val image = { photos.getChildAt(0).findViewById<ImageView>(R.id.photoImageView) }
        waitUntil { image().loaded() }
        image().performClick(); photos.getChildAt(0).performClick() // BSPS listens on the image, Rusun on the row
        val full = shadowOf(detail).nextStartedActivity
        // The full-screen activity receives the first photo's URI as image_url.
        assertEquals(first.toString(), full.getStringExtra("image_url"))
        val shown = start(FullScreenImageActivity::class.java, full)
        waitUntil { shown.findViewById<PhotoView>(R.id.fullScreenImageView).loaded() }
    }

    /**
     * The form is filled with 90 days planned and 30 used, a plan of 80 and 60 achieved, plus NIK,
     * KK, name and coordinates.
     */
    private fun Activity.bspsForm() = fill(R.id.nikEditText to "3404011234567890", R.id.nokkEditText to "3404011234560000",
        R.id.nameEditText to "Sri Lestari", R.id.waktuPelaksanaanEditText to "90", R.id.waktuTerpakaiEditText to "30",
        R.id.rencanaEditText to "80", R.id.realisasiEditText to "60", R.id.latitudeEditText to "-7.76", R.id.longitudeEditText to "110.38")

    @Test
    fun bspsMonitoringFormSavesARecordThatTheListAndDetailShowUntilDeleted() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val list = start(AdminMonitoringBspsListActivity::class.java)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.emptyStateText).visibility)
        list.click(R.id.buttonBuatPendaftaranBaru)
        val request = shadowOf(list).nextStartedActivityForResult
        val form = start(AdminMonitoringBspsActivity::class.java, request.intent)
        form.bspsForm()
        // The form derives two fields: 90 − 30 gives 60 days left, and 80 − 60 gives a deviation
        // of 20.
        assertEquals("60" to "20", form.text(R.id.sisaWaktuEditText) to form.text(R.id.defiasiEditText))
        form.findViewById<RadioButton>(R.id.femaleRadioButton).isChecked = true
        val buttons = listOf(R.id.btnUploadRa, R.id.btnUploadKl, R.id.btnUploadPon, R.id.btnUploadDi, R.id.btnUploadLa,
            R.id.btnUploadAt, R.id.btnUploadAir, R.id.btnUploadSan)
        // Even-indexed buttons use the camera and odd-indexed ones the gallery. The returned URIs
        // are kept so the detail's first photo can be checked.
        val uris = buttons.mapIndexed { i, b -> form.pick(b, i % 2); if (i % 2 == 0) form.camera() else form.gallery("b$i") }
        form.findViewById<CheckBox>(R.id.agreementCheckBox).isChecked = true
        form.click(R.id.saveButton)
        assertEquals("Data monitoring BSPS berhasil disimpan!", ShadowToast.getTextOfLatestToast())
        assertTrue(form.isFinishing)
        // The form was opened for a result, and RESULT_OK is what the list receives below before
        // it reloads.
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)

        // The result is handed back to the list by hand, and the test then waits for the list's
        // row to appear.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null)
        val rows = list.findViewById<RecyclerView>(R.id.recyclerViewMonitoringBsps)
        eventually(listOf("Sri Lestari")) { rows.texts(R.id.namaText) }
        assertEquals(listOf("NIK: 3404011234567890", "Sisa Waktu 60 Hari", "Defiasi: 20%", "Progres Perlu Perhatian"),
            listOf(R.id.nikText, R.id.sisaWaktuText, R.id.defiasiText, R.id.statusText).map { rows.texts(it)[0] })
        val row = rows.getChildAt(0)
        // A deviation of 20 is shown as "Progres Perlu Perhatian" with the yellow indicator.
        assertEquals(R.drawable.bg_circle_yellow, shadowOf(row.findViewById<View>(R.id.statusIndicator).background).createdFromResId)
        row.performClick()

        val detail = start(AdminMonitoringBspsDetailActivity::class.java, shadowOf(list).nextStartedActivity)
        assertEquals(listOf("Sri Lestari", "3404011234567890", "Perempuan", "3404011234560000", "60 Hari", "20%", "Progres Perlu Perhatian"),
            listOf(R.id.namaText, R.id.nikText, R.id.kelaminText, R.id.nokkText, R.id.sisaWaktuText, R.id.defiasiText, R.id.statusText)
                .map { detail.text(it) })
        photosOpen(detail, 8, uris[0])
        // Delete asks for confirmation, and confirm presses its positive button; afterwards the
        // record must be gone from storage.
        detail.click(R.id.hapusButton); confirm()
        assertTrue(detail.isFinishing)
        assertTrue(MonitoringBspsStorageManager(app).getMonitoringList().isEmpty())
    }

    @Test
    fun bspsMonitoringFormKeepsItsPhotosWhenRecreatedWhileTheCameraIsOpen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val form = Robolectric.buildActivity(AdminMonitoringBspsActivity::class.java).setup()
        // A gallery photo is picked before recreation, and a camera shot is started but not yet
        // answered.
        form.get().pick(R.id.btnUploadRa, 1)
        val ra = form.get().gallery("ra")
        form.get().pick(R.id.btnUploadKl, 0)
        val shot = shadowOf(form.get()).nextStartedActivityForResult.intent
        // The activity is recreated while the camera is open, and the camera's result goes to the
        // new instance. That instance must still know the output URI it asked for.
        form.recreate()
        shadowOf(form.get()).receiveResult(shot, Activity.RESULT_OK, null)
        form.get().bspsForm()
        form.get().findViewById<RadioButton>(R.id.maleRadioButton).isChecked = true
        form.get().findViewById<CheckBox>(R.id.agreementCheckBox).isChecked = true
        form.get().click(R.id.saveButton)
        // Saving with only two photos yields one record, which holds the gallery URI and the
        // camera's output URI in their own slots.
        val saved = MonitoringBspsStorageManager(app).getMonitoringList().single()
        assertEquals(listOf(ra.toString(), shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java).toString()),
            listOf(saved.fotoRangkaAtapUri, saved.fotoKolongUri))
    }

    @Test
    fun bspsMonitoringFormRefusesAnIncompleteFormAndANikOrKkOtherThan16Digits() {
        val form = start(AdminMonitoringBspsActivity::class.java)
        form.bspsForm()
        form.findViewById<RadioButton>(R.id.maleRadioButton).isChecked = true
        // Without the agreement box ticked, the save is refused with a general toast.
        form.click(R.id.saveButton)
        assertEquals("Harap lengkapi semua data dan setujui pernyataan.", ShadowToast.getTextOfLatestToast())
        form.findViewById<CheckBox>(R.id.agreementCheckBox).isChecked = true
        val nik = form.findViewById<TextInputLayout>(R.id.nikInputLayout)
        val kk = form.findViewById<TextInputLayout>(R.id.nokkInputLayout)
        // A 15-digit NIK fails first. Once the NIK has 16 digits its error clears, and the
        // 15-digit KK fails instead.
        form.fill(R.id.nikEditText to "340401123456789", R.id.nokkEditText to "340401123456000")
        form.click(R.id.saveButton)
        assertEquals("NIK harus 16 digit angka", nik.error)
        form.fill(R.id.nikEditText to "3404011234567890", R.id.nokkEditText to "340401123456000")
        form.click(R.id.saveButton)
        assertEquals(null to "Nomor KK harus 16 digit angka", nik.error to kk.error)
        assertFalse(form.isFinishing)
        assertTrue(MonitoringBspsStorageManager(app).getMonitoringList().isEmpty())
    }

    /** Picks the date [daysAgo] days back in the date picker that tapping [field] opens. */
    private fun Activity.pickDate(field: Int, daysAgo: Int) {
        click(field)
        // The date is today minus daysAgo by the device clock; the form shows it as a count of
        // days, as the 100 and 40 below confirm.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * The plan value is a parameter, so a value above 100 can be tried; the realised value is 40.
     */
    private fun Activity.rusunForm(rencana: String) = fill(R.id.namaRusunEditText to "Rusunawa Gemawang", R.id.jmlLantaiEditText to "5",
        R.id.jmlUnitEditText to "96", R.id.jmlTowerEditText to "2", R.id.thnAnggaranEditText to "2024", R.id.latitudeEditText to "-7.74",
        R.id.longitudeEditText to "110.36", R.id.rencanaEditText to rencana, R.id.realisasiEditText to "40")

    @Test
    fun rusunMonitoringFormSavesARecordThatTheListAndDetailShowUntilDeleted() {
        // Built as a controller so the list can be paused and resumed, which makes it reload after
        // the form saves.
        val list = Robolectric.buildActivity(AdminMonitoringRusunListActivity::class.java).setup()
        assertEquals(View.VISIBLE, list.get().findViewById<View>(R.id.emptyStateText).visibility)
        list.get().click(R.id.buttonBuatPendaftaranBaru)
        val form = start(AdminMonitoringRusunActivity::class.java, shadowOf(list.get()).nextStartedActivity)
        form.rusunForm("50")
        form.pickDate(R.id.waktuPelaksanaanEditText, 100)
        form.pickDate(R.id.waktuTerpakaiEditText, 40)
        // Dates picked 100 and 40 days back show as 100 and 40, leaving 60 days; a realised 40
        // against a planned 50 gives -10.
        assertEquals(listOf("100", "40", "60", "-10"), listOf(R.id.waktuPelaksanaanEditText, R.id.waktuTerpakaiEditText,
            R.id.sisaWaktuEditText, R.id.defiasiEditText).map { form.text(it) })

        form.pick(R.id.btnUploadTd, 0) // the first photo asks for the camera permission
        val asked = shadowOf(form).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The permission result is delivered by hand, after which the camera request goes out.
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val front = form.camera()
        form.pick(R.id.btnUploadTb, 1) // the picker needs no permission (Android 13+ grants none)
        form.gallery("tb")
        form.findViewById<CheckBox>(R.id.agreementCheckBox).isChecked = true
        form.click(R.id.saveButton)
        assertEquals("Data monitoring rusun berhasil disimpan!", ShadowToast.getTextOfLatestToast())
        assertTrue(form.isFinishing)

        // This list was not opened for a result, so pausing and resuming it is what reloads it.
        list.pause().resume()
        val rows = list.get().findViewById<RecyclerView>(R.id.recyclerViewMonitoringRusun)
        eventually(listOf("Rusunawa Gemawang")) { rows.texts(R.id.namaText) }
        assertEquals(listOf("Tahun Anggaran 2024", "Sisa Waktu 60 Hari", "Defiasi: -10%", "Progres Perlu Perhatian"),
            listOf(R.id.tahunAnggaranText, R.id.sisaWaktuText, R.id.defiasiText, R.id.statusText).map { rows.texts(it)[0] })
        rows.getChildAt(0).performClick()

        val detail = start(AdminMonitoringRusunDetailActivity::class.java, shadowOf(list.get()).nextStartedActivity)
        // The consultant email shows "KonsultanEmailEditText" because fill wrote the field's id
        // name into it.
        assertEquals(listOf("Rusunawa Gemawang", "5", "2024", "KonsultanEmailEditText", "100 Hari", "60 Hari", "50%", "-10%",
            "Progres Perlu Perhatian"), listOf(R.id.namaRusunText, R.id.jmlLantaiText, R.id.thnAnggaranText, R.id.knEmailText,
            R.id.waktuPelaksanaanText, R.id.sisaWaktuText, R.id.rencanaText, R.id.defiasiText, R.id.statusText).map { detail.text(it) })
        // Only the camera and gallery photos were added, so two are listed, with the camera photo
        // first.
        photosOpen(detail, 2, front)
        detail.click(R.id.hapusButton); confirm()
        assertEquals("Data berhasil dihapus.", ShadowToast.getTextOfLatestToast())
        assertTrue(detail.isFinishing)
        assertTrue(MonitoringRusunStorageManager(app).getMonitoringRusunDataList().isEmpty())
    }

    @Test
    fun rusunMonitoringFormNeedsEveryFieldAPercentageUpTo100APhotoAndTheAgreement() {
        val form = start(AdminMonitoringRusunActivity::class.java)
        // A plan of 150 is out of range, and the rusun type is cleared to trigger an empty-field
        // error; no date or photo has been set.
        form.rusunForm("150")
        form.findViewById<TextInputEditText>(R.id.tipeRusunEditText).setText("")
        form.click(R.id.saveButton)
        fun error(id: Int) = form.findViewById<TextInputLayout>(id).error?.toString()
        // The realised value of 40 passes, so its layout shows no error.
        assertEquals(listOf("Bidang ini tidak boleh kosong", "Bidang ini tidak boleh kosong", "Harus angka antara 0-100", null),
            listOf(R.id.tipeRusunInputLayout, R.id.waktuPelaksanaanInputLayout, R.id.rencanaInputLayout, R.id.realisasiInputLayout).map(::error))
        assertTrue(ShadowToast.showedToast("Harap unggah setidaknya satu foto dokumentasi."))
        // The photo toast appears before the general toast. The photo toast is found among all
        // toasts, and the general one is the latest.
        assertEquals("Harap lengkapi semua data yang diperlukan.", ShadowToast.getTextOfLatestToast())

        // Second pass: valid values, both dates and one gallery photo, leaving only the agreement
        // unchecked.
        form.rusunForm("50")
        form.pickDate(R.id.waktuPelaksanaanEditText, 10)
        form.pickDate(R.id.waktuTerpakaiEditText, 5)
        form.pick(R.id.btnUploadTs, 1)
        form.gallery("ts")
        form.click(R.id.saveButton)
        assertEquals("Anda harus menyetujui pernyataan di atas.", ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)
        assertTrue(MonitoringRusunStorageManager(app).getMonitoringRusunDataList().isEmpty())
    }

    @Test
    fun theDashboardOpensBothMonitoringListsAndTheAdminsOwnRegistrations() {
        login(LURAH)
        MlKit.initialize(app)
        val dashboard = start(AdminDashboardActivity::class.java)
        // Each dashboard card must start its own screen, and that screen must not finish at once
        // when started.
        for ((card, screen) in listOf(R.id.monitoringBspsButton to AdminMonitoringBspsListActivity::class.java,
                R.id.monitoringRusunButton to AdminMonitoringRusunListActivity::class.java,
                R.id.riwayatPendaftaranButton to AdminFormPage2Activity::class.java)) {
            dashboard.click(card)
            val opened = shadowOf(dashboard).nextStartedActivity
            assertEquals(screen.name, opened.component?.className)
            assertFalse(start(screen, opened).isFinishing)
        }
    }
}

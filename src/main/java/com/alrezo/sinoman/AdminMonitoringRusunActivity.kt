/*
 * Shows a long admin form for monitoring a rusun project, turns its input into a
 * MonitoringRusunData record and hands the record to MonitoringRusunStorageManager. onCreate
 * restores any pending photo request, binds the views, wires the listeners and registers the
 * result launchers. Two date pickers fill day counts, and text watchers then derive the remaining
 * time and the deviation fields. Each photo button records a type and opens a source dialog. That
 * leads through a permission check to the camera or the gallery launcher, which appends the result
 * to photoUris. Saving validates, reads every field, builds the record, stores it and closes the
 * screen.
 */
package com.alrezo.sinoman

import android.Manifest
import android.app.DatePickerDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alrezo.sinoman.model.MonitoringRusunData
import com.alrezo.sinoman.utils.MonitoringRusunStorageManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The only lifecycle overrides are onCreate and onSaveInstanceState; every other method is private
 * and runs from a click listener, a text watcher or a result callback registered in onCreate.
 */
class AdminMonitoringRusunActivity : AppCompatActivity() {

    /**
     * Created in onCreate with this activity as its context; only saveMonitoringRusunData uses it.
     */
    private lateinit var storageManager: MonitoringRusunStorageManager

    // Data Dasar Rusun Views
    private lateinit var namaRusunEditText: TextInputEditText
    private lateinit var jmlLantaiEditText: TextInputEditText
    private lateinit var jmlUnitEditText: TextInputEditText
    private lateinit var jmlTowerEditText: TextInputEditText
    private lateinit var tipeRusunEditText: TextInputEditText
    private lateinit var thnAnggaranEditText: TextInputEditText
    private lateinit var latitudeEditText: TextInputEditText
    private lateinit var longitudeEditText: TextInputEditText
    private lateinit var locationAddressEditText: TextInputEditText
    private lateinit var provinsiEditText: TextInputEditText
    private lateinit var kabupatenEditText: TextInputEditText
    private lateinit var kapanewonEditText: TextInputEditText
    private lateinit var kelurahanEditText: TextInputEditText

    // Data Tim Monitoring Views
    private lateinit var krPenyediaJasaEditText: TextInputEditText
    private lateinit var krNamaPenyediaJasaEditText: TextInputEditText
    private lateinit var krJabatanEditText: TextInputEditText
    private lateinit var krEmailEditText: TextInputEditText
    private lateinit var krNohpEditText: TextInputEditText
    private lateinit var knPenyediaJasaEditText: TextInputEditText
    private lateinit var knNamaPenyediaJasaEditText: TextInputEditText
    private lateinit var knJabatanEditText: TextInputEditText
    private lateinit var knEmailEditText: TextInputEditText
    private lateinit var knNohpEditText: TextInputEditText

    // Data Dukungan Kontraktor/Konsultan Views
    private lateinit var dkkrPenyediaJasaEditText: TextInputEditText
    private lateinit var dkkrNoTglKontrakEditText: TextInputEditText
    private lateinit var dkkrWkPelaksanaanEditText: TextInputEditText
    private lateinit var dkkrNilaiKontrakEditText: TextInputEditText
    private lateinit var dkknPenyediaJasaEditText: TextInputEditText
    private lateinit var dkknNoTglKontrakEditText: TextInputEditText
    private lateinit var dkknWkPelaksanaanEditText: TextInputEditText
    private lateinit var dkknNilaiKontrakEditText: TextInputEditText

    // Progress Konstruksi Views
    private lateinit var waktuPelaksanaanEditText: TextInputEditText
    private lateinit var waktuTerpakaiEditText: TextInputEditText
    /**
     * Written only by calculateSisaWaktu; no watcher is attached to it, so writing it starts no
     * further recalculation.
     */
    private lateinit var sisaWaktuEditText: TextInputEditText
    private lateinit var rencanaEditText: TextInputEditText
    private lateinit var realisasiEditText: TextInputEditText
    /**
     * Written only by calculateDefiasi; saveMonitoringRusunData does not read it and
     * validateInputs has no entry for it.
     */
    private lateinit var defiasiEditText: TextInputEditText
    private lateinit var permasalahanEditText: TextInputEditText
    private lateinit var tindakLanjutEditText: TextInputEditText

    // Dokumentasi Views
    private lateinit var btnUploadTd: Button
    private lateinit var btnUploadTb: Button
    private lateinit var btnUploadTs: Button
    private lateinit var btnUploadTdalam: Button
    /**
     * Holds photo URIs as strings in the order they arrive, whether from FileProvider or from the
     * picker. Strings are used so that the list fits putStringArrayList in onSaveInstanceState. It
     * is copied into the record when the form is saved.
     */
    private val photoUris = mutableListOf<String>()

    // Agreement CheckBox
    private lateinit var agreementCheckBox: CheckBox

    // Save Button
    private lateinit var saveButton: Button

    // ActivityResultLaunchers
    private lateinit var cameraLauncher: ActivityResultLauncher<Uri>
    /**
     * Registered in setupPhotoLaunchers; launched with a MIME type filter, it delivers one content
     * URI, or null when the user backs out.
     */
    private lateinit var galleryLauncher: ActivityResultLauncher<String>
    /**
     * Serves both the camera and the storage permission requests; galleryRequested decides which
     * source opens after a grant.
     */
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Holds the file URI given to the camera. It is needed because TakePicture reports only a
     * success flag, not where the picture went, so the callback reads the location from here.
     */
    private var currentPhotoUri: Uri? = null
    /**
     * Set by the four upload buttons to TD, TB, TS or TDALAM before the source dialog opens, and
     * null until the first tap. It keeps its last value if the dialog is dismissed.
     */
    private var currentPhotoType: String? = null
    /**
     * Set by the source dialog before any permission request, because the shared permission
     * callback runs later and has no other way to tell camera from gallery.
     */
    private var galleryRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_monitoring_rusun)

        storageManager = MonitoringRusunStorageManager(this)
        // After a rotation, or when the process was recreated while the camera or gallery was
        // open, the pending request and the photos so far come back before the result.
        savedInstanceState?.let { state ->
            photoUris.addAll(state.getStringArrayList("photoUris").orEmpty())
            currentPhotoUri = state.getParcelable("currentPhotoUri")
            currentPhotoType = state.getString("currentPhotoType")
            galleryRequested = state.getBoolean("galleryRequested")
        }

        // initViews must run before setupListeners, because the listeners read lateinit view
        // fields, and reading one before assignment throws UninitializedPropertyAccessException.
        setupToolbar()
        initViews()
        setupListeners()
        // Both launcher setups run on every onCreate, before the activity starts, as the Activity
        // Result API requires. Registering on every creation is what lets a camera, picker or
        // permission result reach the callbacks after the activity has been recreated.
        setupPhotoLaunchers()
        setupPermissionLauncher()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // putStringArrayList takes an ArrayList, so the MutableList is copied into one; the keys
        // written here must match the ones read back in onCreate.
        outState.putStringArrayList("photoUris", ArrayList(photoUris))
        outState.putParcelable("currentPhotoUri", currentPhotoUri)
        outState.putString("currentPhotoType", currentPhotoType)
        outState.putBoolean("galleryRequested", galleryRequested)
    }

    private fun setupToolbar() {
        val backButton: ImageView = findViewById(R.id.backButton)
        val titleText: TextView = findViewById(R.id.titleText)

        titleText.text = "Form Monitoring Rusun" // Set title for admin form

        backButton.setOnClickListener {
            // Goes through the dispatcher, so any registered back callbacks run first; with none
            // registered, the activity finishes as on a system back press.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun initViews() {
        // Data Dasar Rusun
        namaRusunEditText = findViewById(R.id.namaRusunEditText)
        jmlLantaiEditText = findViewById(R.id.jmlLantaiEditText)
        jmlUnitEditText = findViewById(R.id.jmlUnitEditText)
        jmlTowerEditText = findViewById(R.id.jmlTowerEditText)
        tipeRusunEditText = findViewById(R.id.tipeRusunEditText)
        thnAnggaranEditText = findViewById(R.id.thnAnggaranEditText)
        latitudeEditText = findViewById(R.id.latitudeEditText)
        longitudeEditText = findViewById(R.id.longitudeEditText)
        locationAddressEditText = findViewById(R.id.locationAddressEditText)
        provinsiEditText = findViewById(R.id.provinsiEditText)
        kabupatenEditText = findViewById(R.id.kabupatenEditText)
        kapanewonEditText = findViewById(R.id.kapanewonEditText)
        kelurahanEditText = findViewById(R.id.kelurahanEditText)

        // Data Tim Monitoring
        krPenyediaJasaEditText = findViewById(R.id.penyediaJasaEditText)
        krNamaPenyediaJasaEditText = findViewById(R.id.namaPenyediaJasaEditText)
        krJabatanEditText = findViewById(R.id.jabatanEditText)
        krEmailEditText = findViewById(R.id.emailEditText)
        krNohpEditText = findViewById(R.id.nohpEditText)
        knPenyediaJasaEditText = findViewById(R.id.konsultanPenyediaJasaEditText)
        knNamaPenyediaJasaEditText = findViewById(R.id.konsultanNamaPenyediaJasaEditText)
        knJabatanEditText = findViewById(R.id.konsultanJabatanEditText)
        knEmailEditText = findViewById(R.id.KonsultanEmailEditText)
        knNohpEditText = findViewById(R.id.konsultanNohpEditText)

        // Data Dukungan Kontraktor/Konsultan
        dkkrPenyediaJasaEditText = findViewById(R.id.dkKontraktorPenyediaJasaEditText)
        dkkrNoTglKontrakEditText = findViewById(R.id.dkKontraktorNoTglKontrakEditText)
        dkkrWkPelaksanaanEditText = findViewById(R.id.dkKontraktorWkPelaksanaanEditText)
        dkkrNilaiKontrakEditText = findViewById(R.id.dkKontraktorNilaiKontrakEditText)

        dkknPenyediaJasaEditText = findViewById(R.id.dkKonsultanPenyediaJasaEditText)
        dkknNoTglKontrakEditText = findViewById(R.id.dkKonsultanNoTglKontrakEditText)
        dkknWkPelaksanaanEditText = findViewById(R.id.dkKonsultanWkPelaksanaanEditText)
        dkknNilaiKontrakEditText = findViewById(R.id.dkKonsultanNilaiKontrakEditText)

        // Progress Konstruksi
        waktuPelaksanaanEditText = findViewById(R.id.waktuPelaksanaanEditText)
        waktuTerpakaiEditText = findViewById(R.id.waktuTerpakaiEditText)
        sisaWaktuEditText = findViewById(R.id.sisaWaktuEditText)
        rencanaEditText = findViewById(R.id.rencanaEditText)
        realisasiEditText = findViewById(R.id.realisasiEditText)
        defiasiEditText = findViewById(R.id.defiasiEditText)
        permasalahanEditText = findViewById(R.id.permasalahanEditText)
        tindakLanjutEditText = findViewById(R.id.tindakLanjutEditText)

        // Dokumentasi
        btnUploadTd = findViewById(R.id.btnUploadTd)
        btnUploadTb = findViewById(R.id.btnUploadTb)
        btnUploadTs = findViewById(R.id.btnUploadTs)
        btnUploadTdalam = findViewById(R.id.btnUploadTdalam)

        // Agreement
        agreementCheckBox = findViewById(R.id.agreementCheckBox)

        // Save Button
        saveButton = findViewById(R.id.saveButton)
    }

    private fun setupListeners() {
        // Lokasi Listeners
        findViewById<Button>(R.id.getCurrentLocationButton).setOnClickListener {
            Toast.makeText(this, "Fitur 'Dapatkan Lokasi Saat Ini' memerlukan integrasi GPS.", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.selectLocationButton).setOnClickListener {
            Toast.makeText(this, "Fitur 'Pilih di Peta' memerlukan integrasi Google Maps API.", Toast.LENGTH_SHORT).show()
        }

        // Progress Konstruksi Listeners
        waktuPelaksanaanEditText.setOnClickListener { showDatePickerDialog(waktuPelaksanaanEditText) }
        waktuTerpakaiEditText.setOnClickListener { showDatePickerDialog(waktuTerpakaiEditText) }

        // afterTextChanged fires on every change, typed or set from code, so any edit to either
        // day field recomputes the remaining time at once.
        waktuPelaksanaanEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { calculateSisaWaktu() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        waktuTerpakaiEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { calculateSisaWaktu() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The same pattern for the percentage pair: any change to rencana or realisasi recomputes
        // the deviation.
        rencanaEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { calculateDefiasi() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        realisasiEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { calculateDefiasi() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Dokumentasi Listeners
        btnUploadTd.setOnClickListener { currentPhotoType = "TD"; showImageSourceDialog() }
        btnUploadTb.setOnClickListener { currentPhotoType = "TB"; showImageSourceDialog() }
        btnUploadTs.setOnClickListener { currentPhotoType = "TS"; showImageSourceDialog() }
        btnUploadTdalam.setOnClickListener { currentPhotoType = "TDALAM"; showImageSourceDialog() }

        // Save button listener
        saveButton.setOnClickListener {
            saveMonitoringRusunData()
        }
    }

    /**
     * Opens on today's date and writes into the field it was given; only waktuPelaksanaanEditText
     * and waktuTerpakaiEditText call it.
     */
    private fun showDatePickerDialog(editText: TextInputEditText) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDay ->
            val selectedCalendar = Calendar.getInstance()
            // set(year, month, day) changes only the date fields, so selectedCalendar keeps the
            // current clock time from getInstance. The difference below is therefore measured from
            // the same time of day.
            selectedCalendar.set(selectedYear, selectedMonth, selectedDay)
            val format = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            editText.setText(format.format(selectedCalendar.time))

            // Days elapsed since the selected date
            val today = System.currentTimeMillis()
            // Converts milliseconds to whole days by integer division. For example, picking a date
            // 10 days back gives about 10 days plus a few milliseconds, which is 10; picking today
            // gives a few milliseconds, which is 0.
            val diff = (today - selectedCalendar.timeInMillis) / (1000 * 60 * 60 * 24)
            // For both fields wired to this picker, the day count replaces the formatted date
            // written just above, so the field ends up holding a number that calculateSisaWaktu
            // can parse. Each setText fires the field's watcher, so the recalculation runs twice.
            when (editText.id) {
                R.id.waktuPelaksanaanEditText -> waktuPelaksanaanEditText.setText(diff.toString())
                R.id.waktuTerpakaiEditText -> waktuTerpakaiEditText.setText(diff.toString())
            }
        }, year, month, day).show()
    }

    /**
     * Text that is blank or not a whole number counts as 0. For example, 30 and 12 give 18, while
     * 30 and an empty field give 30; if the second value is larger, the result is negative.
     */
    private fun calculateSisaWaktu() {
        val waktuPelaksanaan = waktuPelaksanaanEditText.text.toString().toIntOrNull() ?: 0
        val waktuTerpakai = waktuTerpakaiEditText.text.toString().toIntOrNull() ?: 0
        sisaWaktuEditText.setText((waktuPelaksanaan - waktuTerpakai).toString())
    }

    /**
     * Computes realisasi minus rencana, with blank or non-numeric input read as 0. For example,
     * rencana 60 and realisasi 45 give -15; a positive result means realisasi is above rencana.
     */
    private fun calculateDefiasi() {
        val rencana = rencanaEditText.text.toString().toIntOrNull() ?: 0
        val realisasi = realisasiEditText.text.toString().toIntOrNull() ?: 0
        defiasiEditText.setText((realisasi - rencana).toString())
    }

    /**
     * The item index matches the options array: 0 is the camera and 1 is the gallery.
     * galleryRequested is set before the permission check so that a grant arriving later opens the
     * right source. Dismissing the dialog starts nothing.
     */
    private fun showImageSourceDialog() {
        val options = arrayOf("Ambil Foto", "Pilih dari Galeri")
        AlertDialog.Builder(this)
            .setTitle("Pilih Sumber Gambar")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> { galleryRequested = false; checkCameraPermissionAndOpenCamera() }
                    1 -> { galleryRequested = true; checkStoragePermissionAndOpenGallery() }
                }
            }
            .show()
    }

    private fun setupPhotoLaunchers() {
        cameraLauncher = registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { success ->
            if (success) {
                // On success, the camera app has written into the URI that openCamera stored; that
                // value was restored in onCreate if the activity was recreated meanwhile. With a
                // null URI, nothing is added.
                currentPhotoUri?.let { uri ->
                    addPhotoUri(uri.toString())
                }
            } else {
                Toast.makeText(this, "Gagal mengambil foto", Toast.LENGTH_SHORT).show()
            }
        }

        galleryLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->
            uri?.let {
                // The picker returns null when the user backs out without choosing, and only that
                // case shows the toast.
                addPhotoUri(it.toString())
            } ?: Toast.makeText(this, "Tidak ada gambar yang dipilih", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupPermissionLauncher() {
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                // After a grant, the flag set in showImageSourceDialog decides the source; after a
                // denial, nothing reopens until the user taps an upload button again.
                if (galleryRequested) openGallery() else openCamera()
            } else {
                Toast.makeText(this, "Izin diperlukan untuk mengakses kamera/galeri.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * With the camera permission already granted, the camera opens directly; otherwise the request
     * is launched and the flow continues in the permission callback.
     */
    private fun checkCameraPermissionAndOpenCamera() {
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                openCamera()
            }
            else -> {
                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    private fun checkStoragePermissionAndOpenGallery() {
        // READ_EXTERNAL_STORAGE is requested up to Android 12 only: from 13 on it is never granted
        // (the manifest declares it up to SDK 32), and the picker needs no permission.
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE

        when {
            // On Android 13 and later, the short-circuit skips checkSelfPermission entirely and
            // the picker opens at once.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                this,
                permission
            ) == PackageManager.PERMISSION_GRANTED -> {
                openGallery()
            }
            else -> {
                requestPermissionLauncher.launch(permission)
            }
        }
    }

    /**
     * Creates the target file first and turns it into a content URI through FileProvider. The
     * authority must match the provider declared in the manifest, and getUriForFile throws
     * IllegalArgumentException for a file outside its configured paths. The URI is stored before
     * launching because the camera callback reads it from currentPhotoUri.
     */
    private fun openCamera() {
        val photoFile = createImageFile()
        currentPhotoUri = FileProvider.getUriForFile(
            this,
            "${packageName}.provider",
            photoFile
        )
        currentPhotoUri?.let { uri ->
            cameraLauncher.launch(uri)
        } ?: Toast.makeText(this, "Gagal membuat URI untuk kamera", Toast.LENGTH_SHORT).show()
    }

    /**
     * createTempFile adds random digits after the timestamp prefix and creates the empty file on
     * disk, so two captures in the same second still get distinct names. getExternalFilesDir
     * returns null when shared storage is unavailable, and createTempFile then falls back to the
     * default temp directory.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
            Date()
        )
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        )
    }

    private fun openGallery() {
        galleryLauncher.launch("image/*")
    }

    /**
     * Appends without checking for duplicates, so picking the same gallery image twice adds two
     * entries. The list's size is what the at-least-one-photo rule in validateInputs counts.
     */
    private fun addPhotoUri(uriString: String) {
        photoUris.add(uriString)
        when (currentPhotoType) {
            "TDALAM" -> "Foto Tampak Dalam: ${uriString.substringAfterLast('/')}"
            "TB" -> "Foto Tampak Belakang: ${uriString.substringAfterLast('/')}"
            "TD" -> "Foto Tampak Depan: ${uriString.substringAfterLast('/')}"
            "TS" -> "Foto Tampak Samping: ${uriString.substringAfterLast('/')}"
        }
        Toast.makeText(this, "Foto berhasil diunggah", Toast.LENGTH_SHORT).show()
    }

    private fun saveMonitoringRusunData() {
        // Validate required inputs, then the agreement checkbox
        if (!validateInputs()) {
            Toast.makeText(this, "Harap lengkapi semua data yang diperlukan.", Toast.LENGTH_LONG).show()
            return
        }

        if (!agreementCheckBox.isChecked) {
            Toast.makeText(this, "Anda harus menyetujui pernyataan di atas.", Toast.LENGTH_LONG).show()
            return
        }

        // Collect all data from EditText fields
        val namaRusun = namaRusunEditText.text.toString()
        // toInt throws NumberFormatException on text that is not a whole number, so these fields
        // must hold digits by the time save reads them.
        val jmlLantai = jmlLantaiEditText.text.toString().toInt()
        val jmlUnit = jmlUnitEditText.text.toString().toInt()
        val jmlTower = jmlTowerEditText.text.toString().toInt()
        val tipeRusun = tipeRusunEditText.text.toString()
        val thnAnggaran = thnAnggaranEditText.text.toString().toInt()
        val latitude = latitudeEditText.text.toString().toDoubleOrNull() ?: 0.0
        val longitude = longitudeEditText.text.toString().toDoubleOrNull() ?: 0.0
        val locationAddress = locationAddressEditText.text.toString()
        val provinsi = provinsiEditText.text.toString()
        val kabupaten = kabupatenEditText.text.toString()
        val kapanewon = kapanewonEditText.text.toString()
        val kelurahan = kelurahanEditText.text.toString()

        val krPenyediaJasa = krPenyediaJasaEditText.text.toString()
        val krNamaPenyediaJasa = krNamaPenyediaJasaEditText.text.toString()
        val krJabatan = krJabatanEditText.text.toString()
        val krEmail = krEmailEditText.text.toString()
        val krNohp = krNohpEditText.text.toString()
        val knPenyediaJasa = knPenyediaJasaEditText.text.toString()
        val knNamaPenyediaJasa = knNamaPenyediaJasaEditText.text.toString()
        val knJabatan = knJabatanEditText.text.toString()
        val knEmail = knEmailEditText.text.toString()
        val knNohp = knNohpEditText.text.toString()

        val dkkrPenyediaJasa = dkkrPenyediaJasaEditText.text.toString()
        val dkkrNoTglKontrak = dkkrNoTglKontrakEditText.text.toString()
        val dkkrWkPelaksanaan = dkkrWkPelaksanaanEditText.text.toString()
        val dkkrNilaiKontrak = dkkrNilaiKontrakEditText.text.toString()
        val dkknPenyediaJasa = dkknPenyediaJasaEditText.text.toString()
        val dkknNoTglKontrak = dkknNoTglKontrakEditText.text.toString()
        val dkknWkPelaksanaan = dkknWkPelaksanaanEditText.text.toString()
        val dkknNilaiKontrak = dkknNilaiKontrakEditText.text.toString()

        // Progress Konstruksi data
        val waktuPelaksanaan = waktuPelaksanaanEditText.text.toString().toInt()
        val waktuTerpakai = waktuTerpakaiEditText.text.toString().toInt()
        // validateInputs has already confirmed that rencana and realisasi parse and lie in 0..100,
        // so these two conversions see whole numbers.
        val rencana = rencanaEditText.text.toString().toInt()
        val realisasi = realisasiEditText.text.toString().toInt()
        val permasalahan = permasalahanEditText.text.toString()
        val tindakLanjut = tindakLanjutEditText.text.toString()

        // toList makes a separate list, so the record keeps the photos as they stood at save time.
        val photos = photoUris.toList()

        val monitoringRusunData = MonitoringRusunData(
            namaRusun = namaRusun,
            jmlLantai = jmlLantai,
            jmlUnit = jmlUnit,
            jmlTower = jmlTower,
            tipeRusun = tipeRusun,
            thnAnggaran = thnAnggaran,
            latitude = latitude,
            longitude = longitude,
            locationAddress = locationAddress,
            provinsi = provinsi,
            kabupaten = kabupaten,
            kapanewon = kapanewon,
            kelurahan = kelurahan,

            krPenyediaJasa = krPenyediaJasa,
            krNamaPenyediaJasa = krNamaPenyediaJasa,
            krJabatan = krJabatan,
            krEmail = krEmail,
            krNohp = krNohp,
            knPenyediaJasa = knPenyediaJasa,
            knNamaPenyediaJasa = knNamaPenyediaJasa,
            knJabatan = knJabatan,
            knEmail = knEmail,
            knNohp = knNohp,

            dkkrPenyediaJasa = dkkrPenyediaJasa,
            dkkrNoTglKontrak = dkkrNoTglKontrak,
            dkkrWkPelaksanaan = dkkrWkPelaksanaan,
            dkkrNilaiKontrak = dkkrNilaiKontrak,
            dkknPenyediaJasa = dkknPenyediaJasa,
            dkknNoTglKontrak = dkknNoTglKontrak,
            dkknWkPelaksanaan = dkknWkPelaksanaan,
            dkknNilaiKontrak = dkknNilaiKontrak,

            waktuPelaksanaan = waktuPelaksanaan,
            waktuTerpakai = waktuTerpakai,
            rencana = rencana,
            realisasi = realisasi,
            permasalahan = permasalahan,
            tindakLanjut = tindakLanjut,

            photoPaths = photos
        )

        // The record is stored before finish closes the form; the collected photo list is not
        // cleared because the activity ends here.
        storageManager.saveMonitoringRusunData(monitoringRusunData)
        Toast.makeText(this, "Data monitoring rusun berhasil disimpan!", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Helper function to validate all input fields.
     * Returns true if all required fields are filled, the progress values are
     * between 0 and 100 and at least one photo is uploaded, false otherwise.
     */
    private fun validateInputs(): Boolean {
        // Failures set the flag instead of returning early, so a single tap marks every problem at
        // once.
        var isValid = true

        // Mirrors the form's fields, but sisaWaktuEditText and defiasiEditText have no entry. The
        // layouts are looked up again on each call.
        val allInputLayouts = listOf(
            findViewById<TextInputLayout>(R.id.namaRusunInputLayout),
            findViewById<TextInputLayout>(R.id.jmlLantaiInputLayout),
            findViewById<TextInputLayout>(R.id.jmlUnitInputLayout),
            findViewById<TextInputLayout>(R.id.jmlTowerInputLayout),
            findViewById<TextInputLayout>(R.id.tipeRusunInputLayout),
            findViewById<TextInputLayout>(R.id.thnAnggaranInputLayout),
            findViewById<TextInputLayout>(R.id.latitudeInputLayout),
            findViewById<TextInputLayout>(R.id.longitudeInputLayout),
            findViewById<TextInputLayout>(R.id.locationAddressInputLayout),
            findViewById<TextInputLayout>(R.id.provinsiInputLayout),
            findViewById<TextInputLayout>(R.id.kabupatenInputLayout),
            findViewById<TextInputLayout>(R.id.kapanewonInputLayout),
            findViewById<TextInputLayout>(R.id.kelurahanInputLayout),
            findViewById<TextInputLayout>(R.id.penyediaJasaInputLayout),
            findViewById<TextInputLayout>(R.id.namaPenyediaJasaInputLayout),
            findViewById<TextInputLayout>(R.id.jabatanInputLayout),
            findViewById<TextInputLayout>(R.id.emailInputLayout),
            findViewById<TextInputLayout>(R.id.nohpInputLayout),
            findViewById<TextInputLayout>(R.id.konsultanPenyediaJasaInputLayout),
            findViewById<TextInputLayout>(R.id.konsultanNamaPenyediaJasaInputLayout),
            findViewById<TextInputLayout>(R.id.konsultanJabatanInputLayout),
            findViewById<TextInputLayout>(R.id.konsultanEmailInputLayout),
            findViewById<TextInputLayout>(R.id.konsultanNohpInputLayout),
            findViewById<TextInputLayout>(R.id.dkKontraktorPenyediaJasaInputLayout),
            findViewById<TextInputLayout>(R.id.dkKontraktorNoTglKontrakInputLayout),
            findViewById<TextInputLayout>(R.id.dkKontraktorWkPelaksanaanInputLayout),
            findViewById<TextInputLayout>(R.id.dkKontraktorNilaiKontrakInputLayout),
            findViewById<TextInputLayout>(R.id.dkKonsultanPenyediaJasaInputLayout),
            findViewById<TextInputLayout>(R.id.dkKonsultanNoTglKontrakInputLayout),
            findViewById<TextInputLayout>(R.id.dkKonsultanWkPelaksanaanInputLayout),
            findViewById<TextInputLayout>(R.id.dkKonsultanNilaiKontrakInputLayout),
            findViewById<TextInputLayout>(R.id.waktuPelaksanaanInputLayout),
            findViewById<TextInputLayout>(R.id.waktuTerpakaiInputLayout),
            findViewById<TextInputLayout>(R.id.rencanaInputLayout),
            findViewById<TextInputLayout>(R.id.realisasiInputLayout),
            findViewById<TextInputLayout>(R.id.permasalahanInputLayout),
            findViewById<TextInputLayout>(R.id.tindakLanjutInputLayout)
        )

        for (layout in allInputLayouts) {
            val editText = layout.editText
            // A layout without an attached EditText counts as filled. isNullOrBlank treats
            // whitespace-only text such as three spaces as empty, and a filled field has any
            // earlier error cleared.
            if (editText != null && editText.text.isNullOrBlank()) {
                layout.error = "Bidang ini tidak boleh kosong"
                isValid = false
            } else {
                layout.error = null // Clear error if not empty
            }
        }

        // rencana and realisasi must be whole numbers between 0 and 100
        if (rencanaEditText.text.toString().toIntOrNull() == null || rencanaEditText.text.toString().toInt() !in 0..100) {
            // This runs after the loop, so its message replaces the loop's. For example, "150" is
            // non-blank, so the loop clears the error, and the range check then sets it. For
            // "abc", toIntOrNull is null and the || stops before toInt could throw. An empty field
            // shows this range message instead of the empty-field one.
            findViewById<TextInputLayout>(R.id.rencanaInputLayout).error = "Harus angka antara 0-100"
            isValid = false
        }
        if (realisasiEditText.text.toString().toIntOrNull() == null || realisasiEditText.text.toString().toInt() !in 0..100) {
            // The same check for realisasi, with the same override of the loop's message.
            findViewById<TextInputLayout>(R.id.realisasiInputLayout).error = "Harus angka antara 0-100"
            isValid = false
        }

        // Photos validation: at least one photo should be uploaded
        if (photoUris.isEmpty()) {
            // This toast comes on top of the general one that saveMonitoringRusunData shows when
            // validation fails, so two messages are queued.
            Toast.makeText(this, "Harap unggah setidaknya satu foto dokumentasi.", Toast.LENGTH_LONG).show()
            isValid = false
        }

        // The result is false if any field, either percentage or the photo list failed.
        return isValid
    }
}

/*
 * Shows a form for one BSPS monitoring record, checks it and stores it through
 * MonitoringBspsStorageManager, then closes with RESULT_OK. The record holds identity data, time
 * and progress figures, a typed location, eight optional photos, an agreement box and two TFL
 * names. An upload button stores its slot code in currentPhotoTarget and opens a source dialog.
 * The camera path writes into a FileProvider URI held in currentPhotoUri, and the gallery path
 * returns a picked URI; both callbacks use the slot code to fill one of eight URI fields. Text
 * watchers keep the two disabled fields derived from their inputs. Photo state is saved in
 * onSaveInstanceState and restored in onCreate, so a result can still be matched to its slot after
 * recreation.
 */
package com.alrezo.sinoman

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alrezo.sinoman.model.MonitoringBspsData
import com.alrezo.sinoman.utils.MonitoringBspsStorageManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The three result launchers are created as property initializers, so they are registered during
 * construction, before the activity is started, which registerForActivityResult requires.
 */
class AdminMonitoringBspsActivity : AppCompatActivity() {

    /**
     * Created in onCreate and used only when the record is saved.
     */
    private lateinit var storageManager: MonitoringBspsStorageManager

    // UI Elements
    private lateinit var nameEditText: TextInputEditText
    private lateinit var nikEditText: TextInputEditText
    private lateinit var noBnpaEditText: TextInputEditText
    private lateinit var genderRadioGroup: RadioGroup
    private lateinit var maleRadioButton: RadioButton
    private lateinit var femaleRadioButton: RadioButton
    private lateinit var nokkEditText: TextInputEditText
    private lateinit var phoneEditText: TextInputEditText
    private lateinit var tahapEditText: TextInputEditText
    private lateinit var pendapatanEditText: TextInputEditText
    private lateinit var pekerjaanEditText: TextInputEditText
    private lateinit var waktuPelaksanaanEditText: TextInputEditText
    private lateinit var waktuTerpakaiEditText: TextInputEditText
    /**
     * Disabled in onCreate and filled only by calculateSisaWaktu; saveMonitoringData parses its
     * displayed text back into an Int.
     */
    private lateinit var sisaWaktuEditText: TextInputEditText
    private lateinit var rencanaEditText: TextInputEditText
    private lateinit var realisasiEditText: TextInputEditText
    /**
     * Disabled in onCreate and filled only by calculateDefiasi; its text is read back at save time
     * the same way as sisaWaktuEditText.
     */
    private lateinit var defiasiEditText: TextInputEditText
    private lateinit var permasalahanEditText: TextInputEditText
    private lateinit var tindakLanjutEditText: TextInputEditText
    private lateinit var latitudeEditText: TextInputEditText
    private lateinit var longitudeEditText: TextInputEditText
    private lateinit var locationAddressEditText: TextInputEditText
    private lateinit var kapanewonEditText: TextInputEditText
    private lateinit var kelurahanEditText: TextInputEditText
    private lateinit var padukuhanEditText: TextInputEditText
    private lateinit var getCurrentLocationButton: Button
    private lateinit var selectLocationButton: Button
    private lateinit var btnUploadRa: Button
    private lateinit var btnUploadKl: Button
    private lateinit var btnUploadPon: Button
    private lateinit var btnUploadDi: Button
    private lateinit var btnUploadLa: Button
    private lateinit var btnUploadAt: Button
    private lateinit var btnUploadAir: Button
    private lateinit var btnUploadSan: Button
    private lateinit var agreementCheckBox: CheckBox
    private lateinit var namaTfl1EditText: TextInputEditText
    private lateinit var namaTfl2EditText: TextInputEditText
    private lateinit var saveButton: Button

    // Photo URIs
    private var fotoRangkaAtapUri: Uri? = null
    /**
     * Each photo slot stays null until a camera or gallery result arrives for its code; a null
     * slot reaches the record as a null string, since no photo is required.
     */
    private var fotoKolongUri: Uri? = null
    private var fotoPondasiUri: Uri? = null
    private var fotoDindingUri: Uri? = null
    private var fotoLantaiUri: Uri? = null
    private var fotoAtapUri: Uri? = null
    private var fotoAksesAirBersihUri: Uri? = null
    private var fotoAksesSanitasiUri: Uri? = null

    /**
     * The content URI handed to the camera. openCamera sets it before launching, and the
     * TakePicture callback reads it back, because that contract reports only success or failure.
     */
    private var currentPhotoUri: Uri? = null
    /**
     * Holds one of the eight codes "RA" to "SAN", set by showImageSourceDialog. A null or unknown
     * value matches no branch in the callbacks, so the picture is not stored, although the success
     * toast still shows.
     */
    private var currentPhotoTarget: String? = null

    // Activity Result Launchers
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // The slot was already chosen before the permission prompt, so the camera fills the
            // slot that the user picked.
            openCamera()
        } else {
            Toast.makeText(this, "Izin kamera diperlukan untuk mengambil foto.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * TakePicture writes the image into the URI passed at launch and returns only a Boolean, so
     * the stored slot is fed from currentPhotoUri.
     */
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { isSuccess: Boolean ->
        if (isSuccess) {
            // This field must survive recreation, which is why onSaveInstanceState writes it; if
            // it were lost, a successful capture would be silently dropped.
            currentPhotoUri?.let {
                // The codes match those passed by the upload buttons; a new photo replaces any
                // earlier URI in the same slot.
                when (currentPhotoTarget) {
                    "RA" -> fotoRangkaAtapUri = it
                    "KL" -> fotoKolongUri = it
                    "PON" -> fotoPondasiUri = it
                    "DI" -> fotoDindingUri = it
                    "LA" -> fotoLantaiUri = it
                    "AT" -> fotoAtapUri = it
                    "AIR" -> fotoAksesAirBersihUri = it
                    "SAN" -> fotoAksesSanitasiUri = it
                }
                Toast.makeText(this, "Foto berhasil diunggah!", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Pengambilan foto dibatalkan.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * GetContent returns the chosen item's URI, or null when the user backs out; the URI itself is
     * stored and no file is created here.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            when (currentPhotoTarget) {
                "RA" -> fotoRangkaAtapUri = it
                "KL" -> fotoKolongUri = it
                "PON" -> fotoPondasiUri = it
                "DI" -> fotoDindingUri = it
                "LA" -> fotoLantaiUri = it
                "AT" -> fotoAtapUri = it
                "AIR" -> fotoAksesAirBersihUri = it
                "SAN" -> fotoAksesSanitasiUri = it
            }
            Toast.makeText(this, "Foto berhasil diunggah!", Toast.LENGTH_SHORT).show()
        } ?: run {
            // Cancelling leaves any earlier photo in that slot unchanged.
            Toast.makeText(this, "Pemilihan foto dibatalkan.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_monitoring_bsps)

        // After a rotation, or when the process was recreated while the camera or gallery was
        // open, the slot, the camera's file and the photos so far come back before the result.
        savedInstanceState?.let { state ->
            currentPhotoTarget = state.getString("currentPhotoTarget")
            // The keys match those written in onSaveInstanceState; a missing key yields null,
            // which leaves that slot empty.
            currentPhotoUri = state.getParcelable("currentPhotoUri")
            fotoRangkaAtapUri = state.getParcelable("RA")
            fotoKolongUri = state.getParcelable("KL")
            fotoPondasiUri = state.getParcelable("PON")
            fotoDindingUri = state.getParcelable("DI")
            fotoLantaiUri = state.getParcelable("LA")
            fotoAtapUri = state.getParcelable("AT")
            fotoAksesAirBersihUri = state.getParcelable("AIR")
            fotoAksesSanitasiUri = state.getParcelable("SAN")
        }

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            // Routing through the dispatcher lets any registered back callbacks run before the
            // activity closes.
            onBackPressedDispatcher.onBackPressed()
        }

        storageManager = MonitoringBspsStorageManager(this)

        // Initialize UI Elements
        nameEditText = findViewById(R.id.nameEditText)
        nikEditText = findViewById(R.id.nikEditText)
        noBnpaEditText = findViewById(R.id.noBnpaEditText)
        genderRadioGroup = findViewById(R.id.genderRadioGroup)
        maleRadioButton = findViewById(R.id.maleRadioButton)
        femaleRadioButton = findViewById(R.id.femaleRadioButton)
        nokkEditText = findViewById(R.id.nokkEditText)
        phoneEditText = findViewById(R.id.phoneEditText)
        tahapEditText = findViewById(R.id.tahapEditText)
        pendapatanEditText = findViewById(R.id.pendapatanEditText)
        // The view id is spelled differently from the field name; both must stay as they are to
        // match the layout.
        pekerjaanEditText = findViewById(R.id.perkejaanEditText)
        waktuPelaksanaanEditText = findViewById(R.id.waktuPelaksanaanEditText)
        waktuTerpakaiEditText = findViewById(R.id.waktuTerpakaiEditText)
        sisaWaktuEditText = findViewById(R.id.sisaWaktuEditText)
        rencanaEditText = findViewById(R.id.rencanaEditText)
        realisasiEditText = findViewById(R.id.realisasiEditText)
        defiasiEditText = findViewById(R.id.defiasiEditText)
        permasalahanEditText = findViewById(R.id.permasalahanEditText)
        tindakLanjutEditText = findViewById(R.id.tindakLanjutEditText)
        latitudeEditText = findViewById(R.id.latitudeEditText)
        longitudeEditText = findViewById(R.id.longitudeEditText)
        locationAddressEditText = findViewById(R.id.locationAddressEditText)
        kapanewonEditText = findViewById(R.id.kapanewonEditText)
        kelurahanEditText = findViewById(R.id.kelurahanEditText)
        padukuhanEditText = findViewById(R.id.padukuhanEditText)
        getCurrentLocationButton = findViewById(R.id.getCurrentLocationButton)
        selectLocationButton = findViewById(R.id.selectLocationButton)
        btnUploadRa = findViewById(R.id.btnUploadRa)
        btnUploadKl = findViewById(R.id.btnUploadKl)
        btnUploadPon = findViewById(R.id.btnUploadPon)
        btnUploadDi = findViewById(R.id.btnUploadDi)
        btnUploadLa = findViewById(R.id.btnUploadLa)
        btnUploadAt = findViewById(R.id.btnUploadAt)
        btnUploadAir = findViewById(R.id.btnUploadAir)
        btnUploadSan = findViewById(R.id.btnUploadSan)
        agreementCheckBox = findViewById(R.id.agreementCheckBox)
        // Initialize TFL EditTexts
        namaTfl1EditText = findViewById(R.id.namaTfl1EditText)
        namaTfl2EditText = findViewById(R.id.namaTfl2EditText)
        saveButton = findViewById(R.id.saveButton)

        // Event listener for Check Sisa Waktu
        val sisaWaktuTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                calculateSisaWaktu()
            }
        }
        // For example, typing 30 and 12 shows 18; clearing one input counts it as 0.
        waktuPelaksanaanEditText.addTextChangedListener(sisaWaktuTextWatcher)
        waktuTerpakaiEditText.addTextChangedListener(sisaWaktuTextWatcher)
        // Disabling blocks typing, but setText from the calculation still updates the field.
        sisaWaktuEditText.isEnabled = false

        // Event listener for Defiasi calculation
        val defiasiTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                calculateDefiasi()
            }
        }
        // For example, 80 and 65 shows 15; if the second value is larger, the result is negative,
        // such as 50 and 70 giving -20.
        rencanaEditText.addTextChangedListener(defiasiTextWatcher)
        realisasiEditText.addTextChangedListener(defiasiTextWatcher)
        defiasiEditText.isEnabled = false

        // Setup photo upload buttons
        btnUploadRa.setOnClickListener { showImageSourceDialog("RA") }
        btnUploadKl.setOnClickListener { showImageSourceDialog("KL") }
        btnUploadPon.setOnClickListener { showImageSourceDialog("PON") }
        btnUploadDi.setOnClickListener { showImageSourceDialog("DI") }
        btnUploadLa.setOnClickListener { showImageSourceDialog("LA") }
        btnUploadAt.setOnClickListener { showImageSourceDialog("AT") }
        btnUploadAir.setOnClickListener { showImageSourceDialog("AIR") }
        btnUploadSan.setOnClickListener { showImageSourceDialog("SAN") }

        // Location features are not available here; only show a notice
        getCurrentLocationButton.setOnClickListener {
            Toast.makeText(this, "Fitur lokasi saat ini belum diimplementasikan untuk monitoring lokal.", Toast.LENGTH_SHORT).show()
        }

        selectLocationButton.setOnClickListener {
            Toast.makeText(this, "Fitur pilih di peta belum diimplementasikan untuk monitoring lokal.", Toast.LENGTH_SHORT).show()
        }

        // Save button listener
        saveButton.setOnClickListener {
            saveMonitoringData()
        }
    }

    /**
     * The keys mirror the restore block in onCreate; null URIs are written as null and come back
     * as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentPhotoTarget", currentPhotoTarget)
        outState.putParcelable("currentPhotoUri", currentPhotoUri)
        outState.putParcelable("RA", fotoRangkaAtapUri)
        outState.putParcelable("KL", fotoKolongUri)
        outState.putParcelable("PON", fotoPondasiUri)
        outState.putParcelable("DI", fotoDindingUri)
        outState.putParcelable("LA", fotoLantaiUri)
        outState.putParcelable("AT", fotoAtapUri)
        outState.putParcelable("AIR", fotoAksesAirBersihUri)
        outState.putParcelable("SAN", fotoAksesSanitasiUri)
    }

    /**
     * Both inputs go through toIntOrNull, so empty or non-numeric text counts as 0; for example,
     * "abc" and "5" give -5.
     */
    private fun calculateSisaWaktu() {
        val pelaksanaan = waktuPelaksanaanEditText.text.toString().toIntOrNull() ?: 0
        val terpakai = waktuTerpakaiEditText.text.toString().toIntOrNull() ?: 0
        val sisa = pelaksanaan - terpakai
        sisaWaktuEditText.setText(sisa.toString())
    }

    /**
     * Subtracts the second value from the first with the same fallback to 0 for text that is not
     * an integer.
     */
    private fun calculateDefiasi() {
        val rencana = rencanaEditText.text.toString().toIntOrNull() ?: 0
        val realisasi = realisasiEditText.text.toString().toIntOrNull() ?: 0
        val defiasi = rencana - realisasi
        defiasiEditText.setText(defiasi.toString())
    }

    /**
     * The slot is recorded before the dialog appears, so whichever launcher returns later knows
     * which field to fill; dismissing the dialog leaves the code set until the next button press
     * replaces it.
     */
    private fun showImageSourceDialog(target: String) {
        currentPhotoTarget = target
        val options = arrayOf<CharSequence>("Ambil Foto", "Pilih dari Galeri")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Pilih Sumber Gambar")
        builder.setItems(options) { dialog, item ->
            when {
                // The choice is found by comparing the tapped label with literal strings, so
                // changing a label in options also requires changing its comparison.
                options[item].equals("Ambil Foto") -> {
                    // With the permission already granted, the camera opens directly; otherwise
                    // the request launcher opens it only if access is granted.
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED) {
                        openCamera()
                    } else {
                        requestCameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                    }
                }
                options[item].equals("Pilih dari Galeri") -> {
                    // The MIME filter limits the picker to images.
                    pickImageLauncher.launch("image/*")
                }
            }
        }
        builder.show()
    }

    private fun openCamera() {
        val photoFile: File? = createImageFile()

        // The authority is the package name plus ".provider". FileProvider.getUriForFile throws if
        // no provider with that authority is configured to serve the file's directory.
        currentPhotoUri = photoFile?.let { file ->
            FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.provider",
                file
            )
        }
        // If no URI could be built, nothing is launched and the slot stays unchanged.
        currentPhotoUri?.let { takePictureLauncher.launch(it) }
    }

    private fun createImageFile(): File? {
        // The time stamp only makes the name readable; createTempFile adds its own random part, so
        // two captures in the same second still get different files.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // getExternalFilesDir can return null. File.createTempFile then falls back to the system
        // temporary directory, which the FileProvider mapping may not cover.
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        )
    }

    /**
     * Reads every field, validates the required text, the agreement and the NIK and KK formats in
     * that order, then builds the record, stores it and finishes. Any failed check returns early
     * without saving.
     */
    private fun saveMonitoringData() {
        val name = nameEditText.text.toString().trim()
        val nik = nikEditText.text.toString().trim()
        val noBnpa = noBnpaEditText.text.toString().trim()
        val genderId = genderRadioGroup.checkedRadioButtonId
        // -1 means no radio button is checked. Any checked id other than the male button maps to
        // "Perempuan".
        val gender = if (genderId != -1) {
            if (genderId == maleRadioButton.id) "Laki-laki" else "Perempuan"
        } else ""
        val nokk = nokkEditText.text.toString().trim()
        val phone = phoneEditText.text.toString().trim()
        val tahap = tahapEditText.text.toString().trim()
        val pendapatan = pendapatanEditText.text.toString().trim()
        val pekerjaan = pekerjaanEditText.text.toString().trim()
        // The numeric fields default to 0 when empty or non-numeric and are not part of
        // validation.
        val waktuPelaksanaan = waktuPelaksanaanEditText.text.toString().toIntOrNull() ?: 0
        val waktuTerpakai = waktuTerpakaiEditText.text.toString().toIntOrNull() ?: 0
        val sisaWaktu = sisaWaktuEditText.text.toString().toIntOrNull() ?: 0
        val rencana = rencanaEditText.text.toString().toIntOrNull() ?: 0
        val realisasi = realisasiEditText.text.toString().toIntOrNull() ?: 0
        val defiasi = defiasiEditText.text.toString().toIntOrNull() ?: 0
        val permasalahan = permasalahanEditText.text.toString().trim()
        val tindakLanjut = tindakLanjutEditText.text.toString().trim()
        // An empty or unparsable coordinate is stored as 0.0.
        val latitude = latitudeEditText.text.toString().toDoubleOrNull() ?: 0.0
        val longitude = longitudeEditText.text.toString().toDoubleOrNull() ?: 0.0
        val address = locationAddressEditText.text.toString().trim()
        val kapanewon = kapanewonEditText.text.toString().trim()
        val kelurahan = kelurahanEditText.text.toString().trim()
        val padukuhan = padukuhanEditText.text.toString().trim()
        val isAgreementChecked = agreementCheckBox.isChecked
        val namaTfl1 = namaTfl1EditText.text.toString().trim()
        val namaTfl2 = namaTfl2EditText.text.toString().trim()

        // Data Validation
        if (name.isEmpty() || nik.isEmpty() || noBnpa.isEmpty() || gender.isEmpty() ||
            nokk.isEmpty() || phone.isEmpty() || tahap.isEmpty() || pendapatan.isEmpty() ||
            pekerjaan.isEmpty() || permasalahan.isEmpty() || tindakLanjut.isEmpty() ||
            address.isEmpty() || kapanewon.isEmpty() || kelurahan.isEmpty() || padukuhan.isEmpty() ||
            !isAgreementChecked || namaTfl1.isEmpty() || namaTfl2.isEmpty()) { // Validasi Nama TFL
            // One toast covers every missing required value. Photos, numbers and coordinates are
            // not required.
            Toast.makeText(this, "Harap lengkapi semua data dan setujui pernyataan.", Toast.LENGTH_LONG).show()
            return
        }

        // Requires exactly 16 characters that are all digits; Char.isDigit also accepts non-ASCII
        // Unicode digits. The error stays on the layout until a later save passes this check.
        if (nik.length != 16 || !nik.all { it.isDigit() }) {
            findViewById<TextInputLayout>(R.id.nikInputLayout).error = "NIK harus 16 digit angka"
            return
        } else {
            findViewById<TextInputLayout>(R.id.nikInputLayout).error = null
        }

        // This check runs only once the NIK passes, so an old KK error can still be visible while
        // the NIK error is shown.
        if (nokk.length != 16 || !nokk.all { it.isDigit() }) {
            findViewById<TextInputLayout>(R.id.nokkInputLayout).error = "Nomor KK harus 16 digit angka"
            return
        } else {
            findViewById<TextInputLayout>(R.id.nokkInputLayout).error = null
        }

        // Each save gets a new random id, so every successful tap creates a separate record rather
        // than updating an earlier one.
        val monitoringId = UUID.randomUUID().toString()
        val monitoringData = MonitoringBspsData(
            id = monitoringId,
            namaLengkap = name,
            nik = nik,
            noBnpa = noBnpa,
            jenisKelamin = gender,
            noKk = nokk,
            noTelepon = phone,
            tahap = tahap,
            pendapatan = pendapatan,
            pekerjaan = pekerjaan,
            waktuPelaksanaan = waktuPelaksanaan,
            waktuTerpakai = waktuTerpakai,
            sisaWaktu = sisaWaktu,
            rencana = rencana,
            realisasi = realisasi,
            defiasi = defiasi,
            permasalahan = permasalahan,
            tindakLanjut = tindakLanjut,
            latitude = latitude,
            longitude = longitude,
            alamatLokasi = address,
            kapanewon = kapanewon,
            kelurahan = kelurahan,
            padukuhan = padukuhan,
            fotoRangkaAtapUri = fotoRangkaAtapUri?.toString(),
            fotoKolongUri = fotoKolongUri?.toString(),
            fotoPondasiUri = fotoPondasiUri?.toString(),
            fotoDindingUri = fotoDindingUri?.toString(),
            fotoLantaiUri = fotoLantaiUri?.toString(),
            fotoAtapUri = fotoAtapUri?.toString(),
            fotoAksesAirBersihUri = fotoAksesAirBersihUri?.toString(),
            fotoAksesSanitasiUri = fotoAksesSanitasiUri?.toString(),
            agreementChecked = isAgreementChecked,
            namaTfl1 = namaTfl1,
            namaTfl2 = namaTfl2
        )

        // Only this call stores the record; the activity finishes right after it, so the form
        // cannot be saved twice from the same screen.
        storageManager.saveMonitoringData(monitoringData)

        Toast.makeText(this, "Data monitoring BSPS berhasil disimpan!", Toast.LENGTH_SHORT).show()
        // The caller receives RESULT_OK only on this path; leaving by the back button returns no
        // result.
        setResult(RESULT_OK)
        finish()
    }
}

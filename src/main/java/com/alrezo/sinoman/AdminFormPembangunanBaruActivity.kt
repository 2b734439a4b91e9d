/*
 * Runs an admin form that collects region names, a build count, a price estimate, land and
 * building areas, a funding source with one detail choice, a sample photo and a note, then sends
 * them through FormRepository. onCreate installs the listeners: TextWatchers reformat the three
 * numeric fields as the user types, focus listeners validate single fields, and the submit button
 * runs validateForm before submitForm. A photo comes from the camera (through a FileProvider URI
 * kept in currentPhotoUri) or from the gallery, and reaches contohFotoUri only after the size and
 * MIME checks in handlePhotoResult. createFormData strips the display formatting back to numbers,
 * and submitForm sends the result from lifecycleScope while a blocking loading dialog is shown.
 */
package com.alrezo.sinoman

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alrezo.sinoman.api.repository.FormRepository
import com.alrezo.sinoman.utils.NetworkResult
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Holds every view as a lateinit field filled by initializeViews, so all setup calls in onCreate
 * must come after it. Besides the views, the only state is the two photo URIs, the repository and
 * the loading dialog.
 */
class AdminFormPembangunanBaruActivity : AppCompatActivity() {

    private lateinit var kabKotaTypeSpinner: Spinner
    private lateinit var kabKotaNameEditText: TextInputEditText
    private lateinit var kabKotaNameInputLayout: TextInputLayout
    private lateinit var kecamatanEditText: TextInputEditText
    private lateinit var kecamatanInputLayout: TextInputLayout
    private lateinit var kelurahanTypeSpinner: Spinner
    private lateinit var kelurahanNameEditText: TextInputEditText
    private lateinit var kelurahanNameInputLayout: TextInputLayout
    private lateinit var jumlahPembangunanEditText: TextInputEditText
    private lateinit var jumlahPembangunanInputLayout: TextInputLayout
    private lateinit var estimasiHargaEditText: TextInputEditText
    private lateinit var estimasiHargaInputLayout: TextInputLayout
    private lateinit var sumberDanaRadioGroup: RadioGroup
    /**
     * Only one of these two sub-layouts is made visible at a time, driven by setupSumberDanaLogic
     * from the checked funding source.
     */
    private lateinit var pengembanganSubLayout: LinearLayout
    private lateinit var nonPengembanganSubLayout: LinearLayout
    private lateinit var pengembanganDetailRadioGroup: RadioGroup
    private lateinit var nonPengembanganDetailRadioGroup: RadioGroup
    private lateinit var luasTanahEditText: TextInputEditText
    private lateinit var luasTanahInputLayout: TextInputLayout
    private lateinit var luasBangunanEditText: TextInputEditText
    private lateinit var luasBangunanInputLayout: TextInputLayout
    private lateinit var contohFotoButton: Button
    private lateinit var contohFotoImageView: ImageView
    private lateinit var keteranganEditText: TextInputEditText
    private lateinit var submitButton: Button

    private lateinit var formRepository: FormRepository
    private lateinit var loadingDialog: Dialog

    /**
     * Set only by handlePhotoResult after the size and type checks pass. validateForm refuses to
     * submit while it is null, and createFormData passes it on as is.
     */
    private var contohFotoUri: Uri? = null
    /**
     * Target URI handed to the camera app. It is read back in the TakePicture callback because
     * that contract reports only success, not the URI. It is saved in onSaveInstanceState so the
     * callback still finds it after the activity is recreated.
     */
    private var currentPhotoUri: Uri? = null

    // Number formatters
    private val currencyFormat = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
    /**
     * Pattern "#,###" groups thousands with the default locale's separator and drops fractions,
     * e.g. 1500000 becomes 1,500,000 under a comma-grouping locale.
     */
    private val decimalFormat = DecimalFormat("#,###")

    // Activity result launchers
    private lateinit var cameraLauncher: ActivityResultLauncher<Uri>
    private lateinit var galleryLauncher: ActivityResultLauncher<String>

    companion object {
        // Request code passed to requestPermissions and matched again in
        // onRequestPermissionsResult; the two uses must stay equal.
        private const val CAMERA_PERMISSION_CODE = 1001
    }

    /**
     * initializeViews must run first because every setup method dereferences the lateinit view
     * fields. The result launchers are registered here because registerForActivityResult has to be
     * called before the activity reaches STARTED. formRepository is assigned after the listeners,
     * but it is only read on a submit click, so it is set before any listener can use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_form_pembangunan_baru)

        initializeViews()
        setupToolbar()
        setupSpinners()
        setupNumberFormatting()
        setupPhotoLaunchers()
        setupValidation()
        setupSubmitButton()
        setupSumberDanaLogic()

        // Initialize repository
        formRepository = FormRepository(this)
        setupLoadingDialog()
        currentPhotoUri = savedInstanceState?.getParcelable("currentPhotoUri") // the camera may answer a recreated screen
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in onCreate under the same key; a null URI is stored as null.
        outState.putParcelable("currentPhotoUri", currentPhotoUri)
    }

    private fun initializeViews() {
        kabKotaTypeSpinner = findViewById(R.id.kabKotaTypeSpinner)
        kabKotaNameEditText = findViewById(R.id.kabKotaNameEditText)
        kabKotaNameInputLayout = findViewById(R.id.kabKotaNameInputLayout)
        kecamatanEditText = findViewById(R.id.kecamatanEditText)
        kecamatanInputLayout = findViewById(R.id.kecamatanInputLayout)
        kelurahanTypeSpinner = findViewById(R.id.kelurahanTypeSpinner)
        kelurahanNameEditText = findViewById(R.id.kelurahanNameEditText)
        kelurahanNameInputLayout = findViewById(R.id.kelurahanNameInputLayout)
        jumlahPembangunanEditText = findViewById(R.id.jumlahPembangunanEditText)
        jumlahPembangunanInputLayout = findViewById(R.id.jumlahPembangunanInputLayout)
        estimasiHargaEditText = findViewById(R.id.estimasiHargaEditText)
        estimasiHargaInputLayout = findViewById(R.id.estimasiHargaInputLayout)
        sumberDanaRadioGroup = findViewById(R.id.sumberDanaRadioGroup)
        pengembanganSubLayout = findViewById(R.id.pengembanganSubLayout)
        nonPengembanganSubLayout = findViewById(R.id.nonPengembanganSubLayout)
        pengembanganDetailRadioGroup = findViewById(R.id.pengembanganDetailRadioGroup)
        nonPengembanganDetailRadioGroup = findViewById(R.id.nonPengembanganDetailRadioGroup)
        luasTanahEditText = findViewById(R.id.luasTanahEditText)
        luasTanahInputLayout = findViewById(R.id.luasTanahInputLayout)
        luasBangunanEditText = findViewById(R.id.luasBangunanEditText)
        luasBangunanInputLayout = findViewById(R.id.luasBangunanInputLayout)
        contohFotoButton = findViewById(R.id.contohFotoButton)
        contohFotoImageView = findViewById(R.id.contohFotoImageView)
        keteranganEditText = findViewById(R.id.keteranganEditText)
        submitButton = findViewById(R.id.submitButton)
    }

    /**
     * Enables the up arrow. onOptionsItemSelected routes its android.R.id.home click to the
     * confirmation in onBackPressed.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Form Pembangunan Baru"
    }

    /**
     * createFormData uses the spinner strings verbatim as prefixes, so "Kab." with a typed name
     * "Maju" is sent as "Kab. Maju". Position 0 is selected by default, so a prefix is always
     * present.
     */
    private fun setupSpinners() {
        // Setup Kab/Kota Type Spinner
        val kabKotaTypes = arrayOf("Kab.", "Kota")
        val kabKotaTypeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, kabKotaTypes)
        kabKotaTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        kabKotaTypeSpinner.adapter = kabKotaTypeAdapter

        // Setup Kelurahan Type Spinner
        val kelurahanTypes = arrayOf("Desa", "Kelurahan")
        val kelurahanTypeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, kelurahanTypes)
        kelurahanTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        kelurahanTypeSpinner.adapter = kelurahanTypeAdapter
    }

    /**
     * Each watcher rewrites its field on every edit: it keeps only ASCII digits, parses them and
     * writes back a formatted string. setText fires afterTextChanged again, so each watcher has
     * its own isFormatting flag that makes the nested call return at once.
     */
    private fun setupNumberFormatting() {
        // Estimasi Harga Formatting
        estimasiHargaEditText.addTextChangedListener(object : TextWatcher {
            private var isFormatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isFormatting) return

                isFormatting = true
                // Strips the "Rp " prefix and the grouping separators, so typing 7 after "Rp
                // 1,500,000" yields "15000007".
                val cleanString = s.toString().replace(Regex("[^\\d]"), "")
                // When no digits remain, as when the user deletes back to "Rp ", the text is left
                // untouched; validateEstimasiHarga treats that trimmed "Rp" as empty.
                if (cleanString.isNotEmpty()) {
                    try {
                        // More than 19 digits exceeds Long and throws, which lands in the catch
                        // below with the raw text kept.
                        val parsed = cleanString.toLong()
                        val formatted = "Rp ${decimalFormat.format(parsed)}"
                        estimasiHargaEditText.setText(formatted)
                        // Puts the cursor at the end so the next digit is appended after the
                        // formatted number.
                        estimasiHargaEditText.setSelection(formatted.length)
                    } catch (e: NumberFormatException) {
                        // Leave the text as typed
                    }
                }
                isFormatting = false
            }
        })

        // Luas Tanah Formatting
        luasTanahEditText.addTextChangedListener(object : TextWatcher {
            private var isFormatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isFormatting) return

                isFormatting = true
                // Removes the " m²" suffix (the superscript two is not an ASCII digit) along with
                // any separators. For example, "1,234 m²" plus a typed 5 gives "12345".
                val cleanString = s.toString().replace(Regex("[^\\d]"), "")
                if (cleanString.isNotEmpty() && cleanString != ".") {
                    try {
                        val parsed = cleanString.toDouble()
                        val formatted = "${decimalFormat.format(parsed)} m\u00b2"
                        luasTanahEditText.setText(formatted)
                        // Places the cursor before the three-character " m²" suffix. For "12,345
                        // m²" it lands at 9 - 3 = 6, right after the digits, so further typing
                        // stays inside the number.
                        luasTanahEditText.setSelection(formatted.length - 3)
                    } catch (e: NumberFormatException) {
                        // Leave the text as typed
                    }
                }
                isFormatting = false
            }
        })

        // Luas Bangunan Formatting
        luasBangunanEditText.addTextChangedListener(object : TextWatcher {
            private var isFormatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isFormatting) return

                isFormatting = true
                val cleanString = s.toString().replace(Regex("[^\\d]"), "")
                if (cleanString.isNotEmpty() && cleanString != ".") {
                    try {
                        val parsed = cleanString.toDouble()
                        val formatted = "${decimalFormat.format(parsed)} m\u00b2"
                        luasBangunanEditText.setText(formatted)
                        luasBangunanEditText.setSelection(formatted.length - 3)
                    } catch (e: NumberFormatException) {
                        // Leave the text as typed
                    }
                }
                isFormatting = false
            }
        })
    }

    /**
     * Both launchers feed handlePhotoResult, so the size and type checks apply the same way to
     * camera and gallery photos.
     */
    private fun setupPhotoLaunchers() {
        // Camera launcher
        cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success && currentPhotoUri != null) {
                // Uses the URI stored before launch. A false success, from a cancelled or failed
                // capture, leaves the current photo unchanged.
                handlePhotoResult(currentPhotoUri!!)
            }
        }

        // Gallery launcher
        galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { handlePhotoResult(it) }
        }

        contohFotoButton.setOnClickListener { showPhotoSelectionDialog() }
    }

    /**
     * Each field is checked when it loses focus, giving early errors. validateForm reruns the same
     * validators on submit, so a field that was never focused is still checked.
     */
    private fun setupValidation() {
        kabKotaNameEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validateKabKotaName()
        }

        kecamatanEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validateKecamatan()
        }

        kelurahanNameEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validateKelurahanName()
        }

        jumlahPembangunanEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validateJumlahPembangunan()
        }

        estimasiHargaEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validateEstimasiHarga()
        }

        luasTanahEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validateLuasTanah()
        }

        luasBangunanEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validateLuasBangunan()
        }
    }

    private fun setupSubmitButton() {
        submitButton.setOnClickListener {
            // validateForm runs every check so all errors show at once. submitForm is reached only
            // when all checks pass, which createFormData relies on for its toInt call.
            if (validateForm()) {
                submitForm()
            }
        }
    }

    /**
     * Clearing the detail group of the hidden branch keeps at most one detail selected. As a
     * result, validateForm and createFormData only ever see the detail belonging to the checked
     * source.
     */
    private fun setupSumberDanaLogic() {
        sumberDanaRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.pengembanganPerumahanRadioButton -> {
                    pengembanganSubLayout.visibility = View.VISIBLE
                    nonPengembanganSubLayout.visibility = View.GONE
                    nonPengembanganDetailRadioGroup.clearCheck()
                }
                R.id.nonPengembanganRadioButton -> {
                    pengembanganSubLayout.visibility = View.GONE
                    nonPengembanganSubLayout.visibility = View.VISIBLE
                    pengembanganDetailRadioGroup.clearCheck()
                }
                else -> {
                    pengembanganSubLayout.visibility = View.GONE
                    nonPengembanganSubLayout.visibility = View.GONE
                    pengembanganDetailRadioGroup.clearCheck()
                    nonPengembanganDetailRadioGroup.clearCheck()
                }
            }
        }
    }

    /**
     * A full-screen, non-cancellable dialog with a transparent window background covers the form
     * during submission. Back presses cannot dismiss it, so it stays up until submitForm dismisses
     * it.
     */
    private fun setupLoadingDialog() {
        loadingDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        loadingDialog.setContentView(R.layout.dialog_loading)
        loadingDialog.setCancelable(false)
        loadingDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        loadingDialog.window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private fun showPhotoSelectionDialog() {
        val options = arrayOf("Ambil Foto", "Pilih dari Galeri")

        AlertDialog.Builder(this)
            .setTitle("Pilih Sumber Foto")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> takePhotoFromCamera()
                    1 -> selectPhotoFromGallery()
                }
            }
            .show()
    }

    /**
     * Without the CAMERA permission it only requests it and returns; onRequestPermissionsResult
     * calls this method again once permission is granted. With permission it creates an empty
     * file, wraps it in a content URI through FileProvider and stores that URI before launching,
     * since the camera writes into it.
     */
    private fun takePhotoFromCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE)
            return
        }

        try {
            val photoFile = createImageFile()
            val photoUri = FileProvider.getUriForFile(this,
                "${packageName}.provider", photoFile)
            currentPhotoUri = photoUri
            cameraLauncher.launch(photoUri)
        } catch (e: IOException) {
            Log.e("FormPembangunanBaru", "Error creating image file", e)
            Toast.makeText(this, "Error creating image file", Toast.LENGTH_SHORT).show()
        }
    }

    private fun selectPhotoFromGallery() {
        galleryLauncher.launch("image/*")
    }

    /**
     * createTempFile appends a unique number to the prefix, so two photos taken in the same second
     * still get distinct files in the app's external pictures directory.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "PEMBANGUNAN_BARU_${timeStamp}"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Accepts a URI only if it is at most 5 * 1024 * 1024 = 5,242,880 bytes and its resolver MIME
     * type is JPEG or PNG. On any rejection the previous photo, if any, stays selected. On success
     * it shows the preview and marks the button as done.
     */
    private fun handlePhotoResult(uri: Uri) {
        try {
            val fileSize = getFileSize(uri)
            if (fileSize > 5 * 1024 * 1024) {
                showErrorDialog("Ukuran file terlalu besar", "File tidak boleh lebih dari 5MB")
                return
            }

            // The type comes from the content resolver, not the file extension. A provider that
            // reports no type gives null, which isValidImageFormat rejects.
            val mimeType = contentResolver.getType(uri)
            if (!isValidImageFormat(mimeType)) {
                showErrorDialog("Format file tidak didukung", "Hanya file JPG, JPEG, dan PNG yang diperbolehkan")
                return
            }

            contohFotoUri = uri
            contohFotoImageView.setImageURI(uri)
            contohFotoImageView.visibility = View.VISIBLE
            contohFotoButton.text = "\u2713 Foto Terpilih"
            contohFotoButton.setBackgroundColor(ContextCompat.getColor(this, R.color.success_green))

        } catch (e: Exception) {
            showErrorDialog("Error", "Gagal memproses file: ${e.message}")
        }
    }

    private fun getFileSize(uri: Uri): Long {
        // The descriptor is closed by use. A provider that returns none counts as 0 bytes.
        return contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0
    }

    private fun isValidImageFormat(mimeType: String?): Boolean {
        val validTypes = listOf("image/jpeg", "image/jpg", "image/png")
        // The in check is false for null, and the match is exact and case-sensitive.
        return mimeType in validTypes
    }

    /**
     * Skips the dialog when the activity is finishing or destroyed, since a dialog cannot be shown
     * on a window that is going away.
     */
    private fun showErrorDialog(title: String, message: String) {
        if (!isFinishing && !isDestroyed) {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }

    // Validation methods
    private fun validateKabKotaName(): Boolean {
        // Trims first, so a name of only spaces counts as empty. Clearing the error on success
        // removes a message left by an earlier check, so calling a validator repeatedly is
        // harmless.
        val name = kabKotaNameEditText.text.toString().trim()
        return if (name.isEmpty()) {
            kabKotaNameInputLayout.error = "Nama Kab/Kota harus diisi"
            false
        } else {
            kabKotaNameInputLayout.error = null
            true
        }
    }

    private fun validateKecamatan(): Boolean {
        val kecamatan = kecamatanEditText.text.toString().trim()
        return if (kecamatan.isEmpty()) {
            kecamatanInputLayout.error = "Nama Kecamatan harus diisi"
            false
        } else {
            kecamatanInputLayout.error = null
            true
        }
    }

    private fun validateKelurahanName(): Boolean {
        val name = kelurahanNameEditText.text.toString().trim()
        return if (name.isEmpty()) {
            kelurahanNameInputLayout.error = "Nama Kelurahan/Desa harus diisi"
            false
        } else {
            kelurahanNameInputLayout.error = null
            true
        }
    }

    /**
     * Rejects empty, non-numeric and non-positive values. A number beyond Int range, e.g.
     * "3000000000", also fails toInt and gets the non-numeric message.
     */
    private fun validateJumlahPembangunan(): Boolean {
        val jumlahStr = jumlahPembangunanEditText.text.toString().trim()
        return if (jumlahStr.isEmpty()) {
            jumlahPembangunanInputLayout.error = "Jumlah pembangunan harus diisi"
            false
        } else {
            try {
                val jumlah = jumlahStr.toInt()
                if (jumlah <= 0) {
                    jumlahPembangunanInputLayout.error = "Jumlah pembangunan harus lebih dari 0"
                    false
                } else {
                    jumlahPembangunanInputLayout.error = null
                    true
                }
            } catch (e: NumberFormatException) {
                jumlahPembangunanInputLayout.error = "Jumlah pembangunan harus berupa angka"
                false
            }
        }
    }

    /**
     * Checks only for presence. The watcher leaves "Rp " when all digits are deleted, which trims
     * to "Rp" and counts as empty. A value of "Rp 0" passes.
     */
    private fun validateEstimasiHarga(): Boolean {
        val hargaStr = estimasiHargaEditText.text.toString().trim()
        return if (hargaStr.isEmpty() || hargaStr == "Rp") {
            estimasiHargaInputLayout.error = "Estimasi harga harus diisi"
            false
        } else {
            estimasiHargaInputLayout.error = null
            true
        }
    }

    /**
     * "m²" is what remains after deleting every digit from a value like "1 m²" and trimming, so it
     * counts as empty just like a blank field.
     */
    private fun validateLuasTanah(): Boolean {
        val luasStr = luasTanahEditText.text.toString().trim()
        return if (luasStr.isEmpty() || luasStr == "m\u00b2") {
            luasTanahInputLayout.error = "Luas tanah harus diisi"
            false
        } else {
            luasTanahInputLayout.error = null
            true
        }
    }

    private fun validateLuasBangunan(): Boolean {
        val luasStr = luasBangunanEditText.text.toString().trim()
        return if (luasStr.isEmpty() || luasStr == "m\u00b2") {
            luasBangunanInputLayout.error = "Luas bangunan harus diisi"
            false
        } else {
            luasBangunanInputLayout.error = null
            true
        }
    }

    /**
     * Calls every validator rather than stopping at the first failure, so all inline errors and
     * toasts appear in one pass. The funding check needs a source and, for either of the two known
     * sources, a detail choice. A photo must also be selected.
     */
    private fun validateForm(): Boolean {
        var isValid = true

        if (!validateKabKotaName()) isValid = false
        if (!validateKecamatan()) isValid = false
        if (!validateKelurahanName()) isValid = false
        if (!validateJumlahPembangunan()) isValid = false
        if (!validateEstimasiHarga()) isValid = false
        if (!validateLuasTanah()) isValid = false
        if (!validateLuasBangunan()) isValid = false

        // Validate sumber dana
        if (sumberDanaRadioGroup.checkedRadioButtonId == -1) {
            Toast.makeText(this, "Pilih sumber dana", Toast.LENGTH_SHORT).show()
            isValid = false
        } else {
            when (sumberDanaRadioGroup.checkedRadioButtonId) {
                R.id.pengembanganPerumahanRadioButton -> {
                    if (pengembanganDetailRadioGroup.checkedRadioButtonId == -1) {
                        Toast.makeText(this, "Pilih jenis pengembangan/perumahan", Toast.LENGTH_SHORT).show()
                        isValid = false
                    }
                }
                R.id.nonPengembanganRadioButton -> {
                    if (nonPengembanganDetailRadioGroup.checkedRadioButtonId == -1) {
                        Toast.makeText(this, "Pilih jenis non pengembang/non perumahan", Toast.LENGTH_SHORT).show()
                        isValid = false
                    }
                }
            }
        }

        if (contohFotoUri == null) {
            Toast.makeText(this, "Silakan upload contoh foto", Toast.LENGTH_SHORT).show()
            isValid = false
        }

        return isValid
    }

    /**
     * Shows the loading dialog before launching so the form is covered while the repository call
     * suspends. The coroutine is tied to lifecycleScope, so it is cancelled if the activity is
     * destroyed.
     */
    private fun submitForm() {
        loadingDialog.show()

        lifecycleScope.launch {
            try {
                // createFormData runs inside the try, so a parsing exception there also ends in
                // the error dialog instead of a crash.
                val formData = createFormData()
                val result = formRepository.submitPembangunanBaruForm(formData)

                when (result) {
                    is NetworkResult.Success -> {
                        loadingDialog.dismiss()
                        // The success dialog is non-cancellable and its OK closes the activity, so
                        // the user cannot return to an already submitted form by dismissing it.
                        AlertDialog.Builder(this@AdminFormPembangunanBaruActivity)
                            .setTitle("Berhasil")
                            .setMessage("Data pembangunan baru berhasil disimpan")
                            .setPositiveButton("OK") { _, _ -> finish() }
                            .setCancelable(false)
                            .show()
                    }
                    is NetworkResult.Error -> {
                        loadingDialog.dismiss()
                        // On error the form stays open with its values, so the user can submit
                        // again.
                        AlertDialog.Builder(this@AdminFormPembangunanBaruActivity)
                            .setTitle("Gagal")
                            .setMessage("Gagal menyimpan data: ${result.message}")
                            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                            .show()
                    }
                    is NetworkResult.Loading -> {
                        // Already handled by loadingDialog
                    }
                }
            } catch (e: Exception) {
                loadingDialog.dismiss()
                // Cancellation is rethrown after the dialog is closed. The coroutine therefore
                // ends as cancelled, and no dialog is built for a destroyed activity.
                if (e is CancellationException) throw e
                AlertDialog.Builder(this@AdminFormPembangunanBaruActivity)
                    .setTitle("Error")
                    .setMessage("Terjadi kesalahan: ${e.message}")
                    .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        }
    }

    /**
     * Turns the displayed text back into values by stripping every non-digit, so "Rp 1,500,000"
     * becomes 1500000 and "1,234 m²" becomes 1234.0. The region fields get prefixes: the spinner
     * item for Kab/Kota and Kelurahan/Desa, and a fixed "Kecamatan " before the typed name.
     */
    private fun createFormData(): PembangunanBaruFormData {
        // Parse estimasi harga from formatted string
        val estimasiHargaStr = estimasiHargaEditText.text.toString()
        val estimasiHargaClean = estimasiHargaStr.replace(Regex("[^\\d]"), "")
        // Falls back to 0 when nothing parses; by this point validateForm has already rejected an
        // empty field.
        val estimasiHarga = estimasiHargaClean.toLongOrNull() ?: 0L

        // Parse luas tanah from formatted string
        val luasTanahStr = luasTanahEditText.text.toString()
        val luasTanahClean = luasTanahStr.replace(Regex("[^\\d]"), "")
        val luasTanah = luasTanahClean.toDoubleOrNull() ?: 0.0

        // Parse luas bangunan from formatted string
        val luasBangunanStr = luasBangunanEditText.text.toString()
        val luasBangunanClean = luasBangunanStr.replace(Regex("[^\\d]"), "")
        val luasBangunan = luasBangunanClean.toDoubleOrNull() ?: 0.0

        // Determine sub sumber dana; only the detail of the selected source is set
        val checkedSumberDana = sumberDanaRadioGroup.checkedRadioButtonId
        // The detail text is taken only from the group of the checked source, so at most one of
        // pengembangan and nonPengembangan is non-null.
        val pengembanganDetail = if (checkedSumberDana == R.id.pengembanganPerumahanRadioButton) {
            when (pengembanganDetailRadioGroup.checkedRadioButtonId) {
                R.id.flppRadioButton -> "FLPP"
                R.id.nonFlppRadioButton -> "Non FLPP"
                else -> null
            }
        } else {
            null
        }
        val nonPengembanganDetail = if (checkedSumberDana == R.id.nonPengembanganRadioButton) {
            when (nonPengembanganDetailRadioGroup.checkedRadioButtonId) {
                R.id.swadayaRadioButton -> "Swadaya"
                R.id.csrRadioButton -> "CSR"
                R.id.apbdRadioButton -> "APBD/APBD Desa"
                else -> null
            }
        } else {
            null
        }

        // jumlahPembangunan uses toInt with no fallback, relying on validateJumlahPembangunan
        // having passed before submit.
        return PembangunanBaruFormData(
            namaKabKota = "${kabKotaTypeSpinner.selectedItem} ${kabKotaNameEditText.text.toString().trim()}",
            kecamatan = "Kecamatan ${kecamatanEditText.text.toString().trim()}",
            kelurahanDesa = "${kelurahanTypeSpinner.selectedItem} ${kelurahanNameEditText.text.toString().trim()}",
            jumlahPembangunan = jumlahPembangunanEditText.text.toString().trim().toInt(),
            estimasiHarga = estimasiHarga,
            pengembangan = pengembanganDetail,
            nonPengembangan = nonPengembanganDetail,
            luasTanah = luasTanah,
            luasBangunan = luasBangunan,
            contohFotoUri = contohFotoUri,
            keterangan = keteranganEditText.text.toString().trim()
        )
    }

    /**
     * grantResults can be empty when the request is interrupted, so that case is treated as a
     * refusal. A grant retries takePhotoFromCamera, which now passes the permission check.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_PERMISSION_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhotoFromCamera()
                } else {
                    Toast.makeText(this, "Izin kamera diperlukan untuk mengambil foto",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Routes the toolbar up arrow through onBackPressed, so both exits ask for confirmation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces the default back behaviour: the activity finishes only after the user confirms, and
     * "Tidak" just closes the dialog, leaving all input in place.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi")
            .setMessage("Apakah Anda yakin ingin keluar? Data yang belum disimpan akan hilang.")
            .setPositiveButton("Ya") { _, _ ->
                finish()
            }
            .setNegativeButton("Tidak", null)
            .show()
    }
}

/*
 * Drives the admin home screen: dashboard cards open other admin activities, header icons lead to
 * a logout confirmation or the about screen, and a text link opens a dialog that sends a new admin
 * password through PasswordRepository. The same screen also checks eligibility for a 16-digit NIK.
 * The input is checked locally, then sent to PkpValidationRepository inside lifecycleScope. The
 * outcome switches four layout sections (input, loading, result, error) between visible and gone.
 * A successful result is kept so the share and save-as-PDF buttons can reuse it. The NIK field can
 * also be filled from a photo of an ID card, through a permission check, a camera intent and
 * OcrHelper reading the returned thumbnail.
 */
package com.alrezo.sinoman

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alrezo.sinoman.api.SessionManager
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.models.PkpValidationData
import com.alrezo.sinoman.api.repository.PasswordRepository
import com.alrezo.sinoman.api.repository.PkpValidationRepository
import com.alrezo.sinoman.model.Notification
import com.alrezo.sinoman.utils.NetworkResult
import com.alrezo.sinoman.utils.OcrHelper
import com.alrezo.sinoman.utils.PdfGenerator

import kotlinx.coroutines.launch

/**
 * Every lateinit field except drawerLayout is assigned in onCreate; drawerLayout is only read
 * behind the isInitialized check in onBackPressed.
 */
class AdminDashboardActivity : AppCompatActivity() {

    private lateinit var pkpValidationRepository: PkpValidationRepository
    /**
     * Created in onCreate and released through cleanup() in onDestroy, so it must not be used
     * after the activity is destroyed.
     */
    private lateinit var ocrHelper: OcrHelper
    private lateinit var pdfGenerator: PdfGenerator

    private val TAG = "AdminDashboardActivity"
    /**
     * Only the camera capture result uses this code; the permission request uses the separate
     * literal 1002, which onRequestPermissionsResult checks.
     */
    private val CAMERA_REQUEST_CODE = 1001

    // Variabel untuk menyimpan data validasi saat ini
    private var currentValidationData: PkpValidationData? = null

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var perbaikanFormButton: CardView
    private lateinit var changePasswordButton: TextView
    /**
     * Unlike the other repositories this field is not private; onCreate assigns it before any
     * listener that calls changePasswordAdmin can fire.
     */
    lateinit var passwordRepository: PasswordRepository
    /**
     * Taken from the SinomanApplication instance rather than built here, so logout clears the
     * session object the application exposes.
     */
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_dashboard)

        // Initialize SessionManager
        sessionManager = (application as SinomanApplication).sessionManager

        val formRtlhButton = findViewById<CardView>(R.id.formRtlhButton)
        val formRusunButton = findViewById<CardView>(R.id.formRusunButton)
        val pembangunanBaruFormButton = findViewById<CardView>(R.id.pembangunanBaruFormButton)
        perbaikanFormButton = findViewById<CardView>(R.id.perbaikanFormButton)
        changePasswordButton = findViewById<TextView>(R.id.changePasswordButton)
        // These four objects take this activity as their Context. They must exist before
        // setupPkpValidation attaches its listeners, because those listeners call them.
        passwordRepository = PasswordRepository(this)
        pkpValidationRepository = PkpValidationRepository(this)
        ocrHelper = OcrHelper(this)
        pdfGenerator = PdfGenerator(this)

        formRtlhButton.setOnClickListener {
            val intent = Intent(this@AdminDashboardActivity, AdminFormRtlhActivity::class.java)
            startActivity(intent)
        }

        formRusunButton.setOnClickListener {
            val intent = Intent(this@AdminDashboardActivity, AdminFormRusunActivity::class.java)
            startActivity(intent)
        }

        pembangunanBaruFormButton.setOnClickListener {
            val intent = Intent(this@AdminDashboardActivity, AdminFormPembangunanBaruActivity::class.java)
            startActivity(intent)
        }

        perbaikanFormButton.setOnClickListener {
            val intent = Intent(this@AdminDashboardActivity, AdminFormPerbaikanActivity::class.java)
            startActivity(intent)
        }

        val logoutButton = findViewById<ImageView>(R.id.logoutButton)
        logoutButton.setOnClickListener {
            showLogoutConfirmationDialog()
        }

        val aboutButton = findViewById<ImageView>(R.id.aboutButton)
        aboutButton.setOnClickListener {
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
        }

        changePasswordButton.setOnClickListener {
            showChangePasswordDialog()
        }

        val dataPendaftarRtlhButton = findViewById<CardView>(R.id.dataPendaftarRtlhButton)
        val dataPendaftarRusunButton = findViewById<CardView>(R.id.dataPendaftarRusunButton)
        val dataPendaftarBspsButton = findViewById<CardView>(R.id.dataPendaftarBspsButton)

        dataPendaftarRtlhButton.setOnClickListener {
            val intent = Intent(this, AdminRtlhListActivity::class.java)
            startActivity(intent)
        }

        dataPendaftarRusunButton.setOnClickListener {
            val intent = Intent(this, AdminRusunListActivity::class.java)
            startActivity(intent)
        }

        dataPendaftarBspsButton.setOnClickListener {
            val intent = Intent(this, AdminBspsListActivity::class.java)
            startActivity(intent)
        }

        findViewById<CardView>(R.id.monitoringBspsButton).setOnClickListener {
            startActivity(Intent(this, AdminMonitoringBspsListActivity::class.java))
        }

        findViewById<CardView>(R.id.monitoringRusunButton).setOnClickListener {
            startActivity(Intent(this, AdminMonitoringRusunListActivity::class.java))
        }

        findViewById<CardView>(R.id.riwayatPendaftaranButton).setOnClickListener {
            startActivity(Intent(this, AdminFormPage2Activity::class.java))
        }

        // Setup PKP Validation feature

        Handler(Looper.getMainLooper()).postDelayed({
        // This runs on the main thread about 200 ms after onCreate. Until then the scan, validate,
        // share, PDF and retry buttons have no listeners, so taps in that window do nothing.
        setupPkpValidation()
        }, 200)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Coroutines started in lifecycleScope, such as a pending OCR or validation call, are
        // cancelled when the activity is destroyed, so none of them can reach the helper after
        // this cleanup.
        ocrHelper.cleanup()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a capture that returns RESULT_OK is handled; a cancelled camera screen is ignored
        // without a message.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val extras = data?.extras
            // ACTION_IMAGE_CAPTURE started without an output URI returns a small thumbnail under
            // the "data" extra. The safe cast gives null if that extra is missing or not a Bitmap,
            // and then nothing happens.
            val imageBitmap = extras?.get("data") as? Bitmap

            imageBitmap?.let { bitmap ->
                lifecycleScope.launch {
                    // A suspend call inside lifecycleScope, so OCR does not block the UI. A null
                    // result means no NIK was found. A found NIK is only written into the field;
                    // the user still has to tap validate, which runs the 16-digit checks.
                    val nik = ocrHelper.extractNikFromImage(bitmap)

                    if (nik != null) {
                        findViewById<TextInputEditText>(R.id.nikEditText).setText(nik)
                        Toast.makeText(this@AdminDashboardActivity, "NIK berhasil diambil dari KTP", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@AdminDashboardActivity, "NIK tidak dapat dideteksi dari gambar", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Logout runs only from the positive button; "Tidak" just closes the dialog.
     */
    private fun showLogoutConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi Keluar")
            .setMessage("Apakah Anda yakin ingin keluar dari aplikasi?")
            .setPositiveButton("Ya") { _, _ ->
                logout()
            }
            .setNegativeButton("Tidak", null)
            .show()
    }

    /**
     * Session and token are cleared first, then stored preferences, notifications and saved form
     * data. Only after that does navigation reset the task, so the login screen starts with no
     * leftover state.
     */
    private fun logout() {
        // Clear session using SessionManager
        sessionManager.clearSession()

        // Clear token
        TokenManager.clearToken()

        // Clear SharedPreferences
        val sharedPref = getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        // SharedPreferences applies clear() before any put in the same edit. So after apply the
        // file holds only is_logged_in=false, and the remove calls do not change that outcome.
        with(sharedPref.edit()) {
            clear()
            putBoolean("is_logged_in", false)
            remove("has_submitted_application")
            remove("verification_status")
            remove("id_pendaftaran")
            remove("location_kabupaten")
            remove("form_score")
            remove("assistance_type")
            remove("personal_data_completed")
            remove("reminders_prefs")
            remove("dismissed_reminders")
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            apply()
        }

        // Clear all notifications
        Notification.clearAllNotifications(this)

        // Clear saved form data
        FormData.clear(this)

        // Navigate to login
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes this dashboard and every other activity in the task, so
        // pressing back on the login screen cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Builds a one-field dialog. Loading is shown by hiding the button row, and the dialog closes
     * only after a successful change.
     */
    private fun showChangePasswordDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_change_password_admin, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // Initialize views
        val newPasswordLayout = dialogView.findViewById<TextInputLayout>(R.id.newPasswordLayout)
        val newPasswordEditText = dialogView.findViewById<TextInputEditText>(R.id.newPasswordEditText)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancelButton)
        val saveButton = dialogView.findViewById<Button>(R.id.saveButton)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBar)
        val buttonContainer = dialogView.findViewById<LinearLayout>(R.id.buttonContainer)

        // Cancel button
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        // Save button
        saveButton.setOnClickListener {
            // No check is made here, so an empty string is sent to the repository as well.
            val newPassword = newPasswordEditText.text.toString().trim()

            // Show loading
            progressBar.visibility = View.VISIBLE
            // Hiding the button row during the request also stops a second tap on save while the
            // first call is still pending.
            buttonContainer.visibility = View.GONE

            lifecycleScope.launch {
                // The result is a Kotlin Result. On success the dialog closes and the returned
                // message is shown. On failure the dialog stays open with the buttons visible
                // again, so the admin can edit the text and retry.
                val result = passwordRepository.changePasswordAdmin(newPassword)

                // Hide loading
                progressBar.visibility = View.GONE
                buttonContainer.visibility = View.VISIBLE

                result.onSuccess { message ->
                    dialog.dismiss()
                    Toast.makeText(
                        this@AdminDashboardActivity,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()
                }.onFailure { error ->
                    Toast.makeText(
                        this@AdminDashboardActivity,
                        error.message ?: "Gagal mengubah kata sandi",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        dialog.show()
    }

    override fun onBackPressed() {
        // drawerLayout is never assigned in this class, so without the isInitialized guard this
        // read would throw and back would stop working.
        if (::drawerLayout.isInitialized && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Looks up every validation view once and wires the listeners. The views are passed as
     * arguments into performValidation, showValidationResult and showError, which share no view
     * fields.
     */
    private fun setupPkpValidation() {
        // Views
        val inputSection = findViewById<LinearLayout>(R.id.inputSection)
        val loadingSection = findViewById<LinearLayout>(R.id.loadingSection)
        val resultSection = findViewById<LinearLayout>(R.id.resultSection)
        val errorSection = findViewById<LinearLayout>(R.id.errorSection)

        // Input views
        val nikEditText = findViewById<TextInputEditText>(R.id.nikEditText)
        val nikInputLayout = findViewById<TextInputLayout>(R.id.nikInputLayout)
        val scanKtpButton = findViewById<Button>(R.id.scanKtpButton)
        val validateButton = findViewById<Button>(R.id.validateButton)

        // Loading views
        val loadingAnimation = findViewById<LottieAnimationView>(R.id.loadingAnimation)

        // Result views
        val statusIndicator = findViewById<View>(R.id.statusIndicator)
        val statusText = findViewById<TextView>(R.id.statusText)
        val cacheIndicator = findViewById<TextView>(R.id.cacheIndicator)
        val nikResult = findViewById<TextView>(R.id.nikResult)
        val namaResult = findViewById<TextView>(R.id.namaResult)
        val keteranganResult = findViewById<TextView>(R.id.keteranganResult)
        val shareButton = findViewById<Button>(R.id.shareButton)
        val savePdfButton = findViewById<Button>(R.id.savePdfButton)
        val manualCheckButton = findViewById<Button>(R.id.manualCheckButton)

        // Error views
        val errorText = findViewById<TextView>(R.id.errorText)
        val retryButton = findViewById<Button>(R.id.retryButton)

        // Setup listeners
        scanKtpButton.setOnClickListener {
            // If permission is missing, the camera opens later from onRequestPermissionsResult
            // once the user grants it.
            if (checkCameraPermission()) {
                openCamera()
            } else {
                requestCameraPermission()
            }
        }

        validateButton.setOnClickListener {
            // Checks run in order and stop at the first failure. Example: "12345" fails the length
            // check. "12345678901234AB" passes length but fails the digit check. Char.isDigit also
            // accepts non-ASCII Unicode digits.
            val nik = nikEditText.text.toString().trim()

            // Validate NIK
            if (nik.isEmpty()) {
                nikInputLayout.error = "NIK tidak boleh kosong"
                return@setOnClickListener
            }
            if (nik.length != 16) {
                nikInputLayout.error = "NIK harus 16 digit"
                return@setOnClickListener
            }
            if (!nik.all { it.isDigit() }) {
                nikInputLayout.error = "NIK hanya boleh berisi angka"
                return@setOnClickListener
            }

            // Clears any earlier error text before a valid NIK is sent.
            nikInputLayout.error = null

            // Perform validation
            performValidation(
                nik, inputSection, resultSection, errorSection, loadingSection,
                loadingAnimation, statusIndicator, statusText, cacheIndicator,
                nikResult, namaResult, keteranganResult,
                errorText, manualCheckButton
            )
        }

        shareButton.setOnClickListener {
            // Share and PDF do nothing until one validation has succeeded. After that they keep
            // using the last successful result, even if a later attempt failed.
            currentValidationData?.let { data ->
                shareValidationResult(data)
            }
        }

        savePdfButton.setOnClickListener {
            currentValidationData?.let { data ->
                saveToPdf(data)
            }
        }

        manualCheckButton.setOnClickListener {
            // This always opens the same fixed page. The manual_check_url from a response only
            // decides whether this button is visible, in showError.
            val url = "https://my.pkp.go.id/cekbantuan"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        retryButton.setOnClickListener {
            // Retry reuses whatever is currently in the field without repeating the length and
            // digit checks. An empty field makes retry do nothing.
            val nik = nikEditText.text.toString().trim()
            if (nik.isNotEmpty()) {
                performValidation(
                    nik, inputSection, resultSection, errorSection, loadingSection,
                    loadingAnimation, statusIndicator, statusText, cacheIndicator,
                    nikResult, namaResult, keteranganResult,
                    errorText, manualCheckButton
                )
            }
        }
    }

    /**
     * Hides input, result and error, shows the loading animation, then calls the repository. Every
     * finished branch ends in showValidationResult or showError, which bring the input back.
     */
    private fun performValidation(
        nik: String,
        inputSection: View,
        resultSection: View,
        errorSection: View,
        loadingSection: View,
        loadingAnimation: LottieAnimationView,
        statusIndicator: View,
        statusText: TextView,
        cacheIndicator: TextView,
        nikResult: TextView,
        namaResult: TextView,
        keteranganResult: TextView,
        errorText: TextView,
        manualCheckButton: View
    ) {
        // Show loading
        inputSection.visibility = View.GONE
        resultSection.visibility = View.GONE
        errorSection.visibility = View.GONE
        loadingSection.visibility = View.VISIBLE
        loadingAnimation.playAnimation()

        lifecycleScope.launch {
            // The Loading branch is matched only for completeness. The loading section is already
            // visible, so that branch would leave the screen in that state.
            when (val result = pkpValidationRepository.validateNik(nik)) {
                is NetworkResult.Success -> {
                    val response = result.data
                    // Both a true success flag and non-null data are needed. A successful call
                    // that returns success=false, or no data, is shown as an error using the
                    // server's message.
                    if (response.success && response.data != null) {
                        // Store validation data for later use
                        currentValidationData = response.data
                        // Success
                        showValidationResult(
                            response.data, response.cached ?: false,
                            inputSection, resultSection, loadingSection, errorSection,
                            statusIndicator, statusText, cacheIndicator,
                            nikResult, namaResult, keteranganResult
                        )
                    } else {
                        // Show error
                        showError(
                            response.message,
                            response.manual_check_url,
                            errorText, loadingSection, resultSection, inputSection, errorSection, manualCheckButton
                        )
                    }
                }
                is NetworkResult.Error -> {
                    // Show error
                    showError(
                        result.message,
                        "https://my.pkp.go.id/cekbantuan",
                        errorText, loadingSection, resultSection, inputSection, errorSection, manualCheckButton
                    )
                }
                is NetworkResult.Loading -> {
                    // Already showing loading
                }
            }
        }
    }

    /**
     * Keeps the input section visible next to the result so another NIK can be checked without
     * leaving the result view.
     */
    private fun showValidationResult(
        data: PkpValidationData,
        cached: Boolean,
        inputSection: View,
        resultSection: View,
        loadingSection: View,
        errorSection: View,
        statusIndicator: View,
        statusText: TextView,
        cacheIndicator: TextView,
        nikResult: TextView,
        namaResult: TextView,
        keteranganResult: TextView
    ) {
        loadingSection.visibility = View.GONE
        errorSection.visibility = View.GONE
        inputSection.visibility = View.VISIBLE
        resultSection.visibility = View.VISIBLE

        // Set data
        nikResult.text = data.nik
        namaResult.text = data.nama
        keteranganResult.text = data.keterangan

        // Set status
        when (data.status) {
            "ELIGIBLE" -> {
                // Only the exact strings "ELIGIBLE" and "TIDAK_ELIGIBLE" get green or red.
                // "PERLU_VERIFIKASI" or any other value, including an unexpected one, falls to the
                // yellow branch.
                statusText.text = "ELIGIBLE"
                statusIndicator.setBackgroundResource(R.drawable.bg_circle_green)
            }
            "TIDAK_ELIGIBLE" -> {
                statusText.text = "TIDAK ELIGIBLE"
                statusIndicator.setBackgroundResource(R.drawable.bg_circle_red)
            }
            else -> {
                // A null cached flag in the response was already turned into false by the caller,
                // so the cache label stays hidden unless the server sets cached=true.
                statusText.text = "PERLU VERIFIKASI"
                statusIndicator.setBackgroundResource(R.drawable.bg_circle_yellow)
            }
        }

        // Show cache indicator
        cacheIndicator.visibility = if (cached) View.VISIBLE else View.GONE
    }

    /**
     * Keeps the input section visible so the NIK can be corrected, then shows the message. A null
     * message shows an empty error text.
     */
    private fun showError(
        message: String?,
        manualUrl: String?,
        errorText: TextView,
        loadingSection: View,
        resultSection: View,
        inputSection: View,
        errorSection: View,
        manualCheckButton: View
    ) {
        loadingSection.visibility = View.GONE
        resultSection.visibility = View.GONE
        inputSection.visibility = View.VISIBLE
        errorSection.visibility = View.VISIBLE

        errorText.text = message
        // The network-error branch always passes a fixed URL, so the manual-check button is shown
        // there. For an unsuccessful response, the button appears only when manual_check_url is
        // not null or empty.
        manualCheckButton.visibility = if (!manualUrl.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    private fun shareValidationResult(data: PkpValidationData) {
        // trimIndent strips the shared eight-space margin and drops the blank first and last
        // lines. The remaining blank lines become empty separators in the shared text.
        val shareText = """
        HASIL VALIDASI PKP
        
        NIK: ${data.nik}
        Nama: ${data.nama}
        Status: ${getStatusText(data.status)}
        Keterangan: ${data.keterangan}
        
        Dicek pada: ${data.validated_at}
        
        Aplikasi SINOMAN
    """.trimIndent()

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
            // The subject carries the NIK so apps that use a subject, such as email, can tell
            // reports apart.
            putExtra(Intent.EXTRA_SUBJECT, "Hasil Validasi PKP - ${data.nik}")
        }

        // The chooser lets the user pick the target app every time instead of reusing a default.
        startActivity(Intent.createChooser(shareIntent, "Bagikan Hasil Validasi"))
    }

    /**
     * All failure paths end in a toast. A null file from the generator gives "Gagal membuat PDF",
     * and any exception, including one from getUriForFile, is caught and shows its message.
     */
    private fun saveToPdf(data: PkpValidationData) {
        lifecycleScope.launch {
            try {
                // Generate PDF menggunakan PdfGenerator
                val pdfFile = pdfGenerator.generateValidationReport(data)

                // The authority built from packageName must match a FileProvider declared for this
                // app, and the file must lie in one of its configured paths. Otherwise
                // getUriForFile throws, and the catch below reports it.
                if (pdfFile != null) {
                    // Buat URI untuk PDF
                    val pdfUri = FileProvider.getUriForFile(
                        this@AdminDashboardActivity,
                        "${packageName}.provider",
                        pdfFile
                    )

                    // Buka PDF
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(pdfUri, "application/pdf")
                        // The viewer app can read the content URI only because of this grant;
                        // without it, opening the file would be denied.
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }

                    // Cek apakah ada aplikasi PDF reader
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    } else {
                        // With no PDF viewer installed, the file stays wherever the generator
                        // wrote it, and only its name is shown.
                        Toast.makeText(
                            this@AdminDashboardActivity,
                            "PDF berhasil disimpan: ${pdfFile.name}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        this@AdminDashboardActivity,
                        "Gagal membuat PDF",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this@AdminDashboardActivity,
                    "Error: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Turns status codes into readable labels for the shared text. Unlike showValidationResult, an
     * unknown code is passed through unchanged, e.g. "PENDING" stays "PENDING".
     */
    private fun getStatusText(status: String): String {
        return when (status) {
            "ELIGIBLE" -> "Eligible/Layak"
            "TIDAK_ELIGIBLE" -> "Tidak Eligible/Tidak Layak"
            "PERLU_VERIFIKASI" -> "Perlu Verifikasi Manual"
            else -> status
        }
    }

    private fun checkCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The result arrives in onRequestPermissionsResult, which matches this same literal 1002.
     */
    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            1002
        )
    }

    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle image capture, a toast is shown instead of starting an intent with
        // no receiver.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, CAMERA_REQUEST_CODE)
        } else {
            Toast.makeText(this, "Kamera tidak tersedia", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1002) {
            // An empty grantResults array, which happens when the request is interrupted, is
            // treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            } else {
                Toast.makeText(this, "Izin kamera diperlukan untuk scan KTP", Toast.LENGTH_LONG).show()

                // Tampilkan dialog pengaturan jika izin ditolak permanen
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    // After a denial, a false rationale flag means the system will not show the
                    // prompt again. From then on only the app settings screen can grant the
                    // camera.
                    showPermissionSettingsDialog()
                }
            }
        }
    }

    private fun showPermissionSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle("Izin Kamera Diperlukan")
            .setMessage("Untuk menggunakan fitur scan KTP, aplikasi memerlukan akses kamera. Silakan aktifkan izin kamera di pengaturan aplikasi.")
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The "package" URI with this app's package name makes the settings screen
                    // open on this app's own details page.
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

}

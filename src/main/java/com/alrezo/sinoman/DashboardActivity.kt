/*
 * Builds the citizen home screen and keeps it in step with the server. onCreate first fills the
 * status views from user_prefs, and refreshRegistrationStatus then fetches the current status,
 * stores it through MainActivity.saveSubmissionStatus and redraws from the same preferences. A
 * document upload spans a picker round trip: the tapped button's type and status view are parked
 * in two fields, onActivityResult reads them back, and uploadDocument copies the picked file into
 * the cache and sends it. The NIK check runs through the companion functions, which validate the
 * field and call performValidation; that function and its two helpers move four sections between
 * loading, result and error states.
 */
package com.alrezo.sinoman

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alrezo.sinoman.adapters.CarouselAdapter
import com.alrezo.sinoman.api.models.PkpValidationData
import com.alrezo.sinoman.api.repository.FormRepository
import com.alrezo.sinoman.api.repository.PkpValidationRepository
import com.alrezo.sinoman.model.CarouselItem
import com.alrezo.sinoman.utils.NetworkResult
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

/**
 * Citizen home screen: the image carousel, the registration status MainActivity stores in
 * user_prefs, the upload of registration documents, the PKP check of a NIK and the bottom
 * navigation.
 */
class DashboardActivity : AppCompatActivity() {

    /**
     * Created in onCreate with this activity as context and used only by performValidation.
     */
    private lateinit var pkpValidationRepository: PkpValidationRepository
    /**
     * Serves both the status refresh and the document uploads.
     */
    private lateinit var formRepository: FormRepository

    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var verificationStatusTextView: TextView
    private lateinit var assistanceTypeTextView: TextView
    /**
     * showRegistrationStatus shows this section only for assistance_type 1 and the Rusun section
     * only for 2, and hides both when nothing has been submitted.
     */
    private lateinit var rtlhDocumentsSection: LinearLayout
    private lateinit var rusunDocumentsSection: LinearLayout

    /**
     * The document picker returns under this code; the type and status text of the tapped button
     * are kept until the result arrives.
     */
    private val DOCUMENT_REQUEST_CODE = 3001
    /**
     * Overwritten on each button tap, so when the picker returns, the upload uses the type of the
     * last button tapped.
     */
    private var pendingDocumentType = ""
    /**
     * Null until a button is tapped; uploadDocument updates it with safe calls, so a null view
     * only skips the label changes.
     */
    private var pendingStatusText: TextView? = null

    /**
     * The views must be looked up before showRegistrationStatus writes to them. The refresh runs
     * last, so the stored status shows at once and is redrawn when the server answers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        pkpValidationRepository = PkpValidationRepository(this)
        formRepository = FormRepository(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Beranda"

        verificationStatusTextView = findViewById(R.id.verificationStatusTextView)
        assistanceTypeTextView = findViewById(R.id.assistanceTypeTextView)
        rtlhDocumentsSection = findViewById(R.id.rtlhDocumentsSection)
        rusunDocumentsSection = findViewById(R.id.rusunDocumentsSection)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        setupCarousel()
        showRegistrationStatus()
        setupDocumentUploads()
        setupPkpValidation()
        setupBottomNavigation(bottomNavigation, R.id.nav_home)
        refreshRegistrationStatus()
    }

    /**
     * MainActivity checks the status only at app start; a login or a submit since then is picked
     * up by checking again here, stored the same way.
     */
    private fun refreshRegistrationStatus() {
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a late reply is
        // not applied to a dead screen.
        lifecycleScope.launch {
            val result = formRepository.checkSubmissionStatus()
            // Error and Loading results change nothing, and the values already read from
            // user_prefs stay on screen.
            if (result is NetworkResult.Success) {
                // The status is saved before the redraw because showRegistrationStatus reads only
                // from user_prefs, not from the response.
                MainActivity.saveSubmissionStatus(this@DashboardActivity, result.data.data)
                showRegistrationStatus()
            }
        }
    }

    private fun setupCarousel() {
        // Each title is both the page caption and the category passed to the full-screen view.
        val carouselItems = listOf(
            CarouselItem(R.drawable.carousel_image1, "Rumah Tidak Layak Huni (RTLH)"),
            CarouselItem(R.drawable.carousel_image2, "Rumah Susun (Rusun)"),
            CarouselItem(R.drawable.carousel_image3, "Bantuan Stimulan Perumahan Swadaya (BSPS)")
        )

        val imageCarouselViewPager = findViewById<ViewPager2>(R.id.imageCarouselViewPager)
        // Tapping a page opens FullScreenImageActivity with that item's drawable id and title as
        // extras.
        imageCarouselViewPager.adapter = CarouselAdapter(carouselItems) { item ->
            val intent = Intent(this, FullScreenImageActivity::class.java)
            intent.putExtra("imageResId", item.imageResId)
            intent.putExtra("kategori", item.title)
            startActivity(intent)
        }
    }

    /**
     * Reads what MainActivity.saveSubmissionStatus stored. verification_status: 1 approved,
     * 2 rejected, anything else still under review.
     */
    private fun showRegistrationStatus() {
        // Both this method and uploadDocument read the same user_prefs file that MainActivity
        // writes.
        val sharedPref = getSharedPreferences("user_prefs", MODE_PRIVATE)

        // Without the submitted flag the other keys are not read, and both document sections are
        // hidden, so no upload button is reachable.
        if (!sharedPref.getBoolean("has_submitted_application", false)) {
            verificationStatusTextView.text = "Belum ada pendaftaran"
            assistanceTypeTextView.text = "-"
            rtlhDocumentsSection.visibility = View.GONE
            rusunDocumentsSection.visibility = View.GONE
            return
        }

        // A missing key reads as 0, which shows "Proses Verifikasi", the same as any unknown code.
        verificationStatusTextView.text = when (sharedPref.getInt("verification_status", 0)) {
            1 -> "Terverifikasi"
            2 -> "Ditolak"
            else -> "Proses Verifikasi"
        }

        val assistanceType = sharedPref.getInt("assistance_type", 0)
        // A missing id shows as "-", so type 1 with no id reads "RTLH (No. -)".
        val idPendaftaran = sharedPref.getString("id_pendaftaran", null) ?: "-"
        assistanceTypeTextView.text = when (assistanceType) {
            1 -> "RTLH (No. $idPendaftaran)"
            2 -> "Rusun (No. $idPendaftaran)"
            else -> "No. $idPendaftaran"
        }

        // The documents asked for depend on the assistance type.
        rtlhDocumentsSection.visibility = if (assistanceType == 1) View.VISIBLE else View.GONE
        // Any type other than 1 or 2, including the default 0, hides both sections.
        rusunDocumentsSection.visibility = if (assistanceType == 2) View.VISIBLE else View.GONE
    }

    /**
     * The Rusun buttons reuse the "ktp" and "kk" types. uploadDocument tells the two apart only by
     * the rtlh or rusun value it derives from assistance_type.
     */
    private fun setupDocumentUploads() {
        setupDocumentButton(R.id.btnUploadKtp, R.id.ktpStatusText, "ktp")
        setupDocumentButton(R.id.btnUploadKk, R.id.kkStatusText, "kk")
        setupDocumentButton(R.id.btnUploadSktm, R.id.sktmStatusText, "sktm")
        setupDocumentButton(R.id.btnUploadSuratPenghasilan, R.id.suratPenghasilanStatusText, "surat_penghasilan")
        setupDocumentButton(R.id.btnUploadRusunKtp, R.id.rusunKtpStatusText, "ktp")
        setupDocumentButton(R.id.btnUploadRusunKk, R.id.rusunKkStatusText, "kk")
    }

    /**
     * The status view is looked up once and captured, so each button updates its own label.
     */
    private fun setupDocumentButton(buttonId: Int, statusTextId: Int, documentType: String) {
        val statusText = findViewById<TextView>(statusTextId)
        findViewById<Button>(buttonId).setOnClickListener {
            pendingDocumentType = documentType
            pendingStatusText = statusText
            // uploadDocument sends every file as application/pdf.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "application/pdf"
            }
            // The result comes back in onActivityResult under DOCUMENT_REQUEST_CODE.
            startActivityForResult(intent, DOCUMENT_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker or any other request code does nothing, and the label keeps its
        // earlier text.
        if (requestCode == DOCUMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A result that carries no Uri is also ignored.
            data?.data?.let { uri ->
                uploadDocument(uri, pendingDocumentType, pendingStatusText)
            }
        }
    }

    /**
     * First needs a registration id from user_prefs, then shows progress, copies the picked
     * content into a local file and hands it to FormRepository. The status label gets the final
     * text for success or error.
     */
    private fun uploadDocument(uri: Uri, documentType: String, statusText: TextView?) {
        val sharedPref = getSharedPreferences("user_prefs", MODE_PRIVATE)
        val idPendaftaran = sharedPref.getString("id_pendaftaran", null)
        // This check runs before any label change, so a refused upload leaves the status text as
        // it was.
        if (idPendaftaran == null) {
            Toast.makeText(this, "Belum ada pendaftaran", Toast.LENGTH_SHORT).show()
            return
        }
        // FormRepository.uploadDocument expects the lowercase type in its path.
        val jenisBantuan = if (sharedPref.getInt("assistance_type", 0) == 1) "rtlh" else "rusun"

        // Set before the coroutine starts, so the label changes as soon as the picker closes.
        statusText?.text = "Mengunggah..."

        lifecycleScope.launch {
            // The cache file is named only after the document type. Uploading "ktp" again, from
            // either section, writes over the same file.
            val file = File(cacheDir, "$documentType.pdf")
            // use closes both streams even if the copy throws.
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }

            // The repository receives the local File rather than the Uri, which is why the copy
            // above must finish first.
            when (val result = formRepository.uploadDocument(jenisBantuan, documentType, idPendaftaran, file)) {
                is NetworkResult.Success -> {
                    statusText?.text = "Sudah diunggah"
                    Toast.makeText(this@DashboardActivity, "Dokumen berhasil diunggah", Toast.LENGTH_SHORT).show()
                }
                is NetworkResult.Error -> {
                    statusText?.text = "Gagal diunggah"
                    Toast.makeText(this@DashboardActivity, result.message, Toast.LENGTH_LONG).show()
                }
                is NetworkResult.Loading -> { }
            }
        }
    }

    /**
     * Looks up every NIK-check view once and passes them to the two listener objects and to the
     * manual-check handler.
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
        val manualCheckButton = findViewById<Button>(R.id.manualCheckButton)

        // Error views
        val errorText = findViewById<TextView>(R.id.errorText)
        val retryButton = findViewById<Button>(R.id.retryButton)

        validateButton.setOnClickListener(
            ValidateNikClickListener(
                nikEditText, nikInputLayout, this,
                inputSection, resultSection, errorSection, loadingSection,
                loadingAnimation, statusIndicator, statusText, cacheIndicator,
                nikResult, namaResult, keteranganResult,
                errorText, manualCheckButton
            )
        )

        // This handler always opens the fixed check page. The manual_check_url from the server
        // only decides, in showError, whether the button is visible.
        manualCheckButton.setOnClickListener {
            val url = "https://my.pkp.go.id/cekbantuan"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        // Retry gets the same views as validate except the input layout, since retryValidation
        // sets no field error.
        retryButton.setOnClickListener(
            RetryValidationClickListener(
                nikEditText, this,
                inputSection, resultSection, errorSection, loadingSection,
                loadingAnimation, statusIndicator, statusText, cacheIndicator,
                nikResult, namaResult, keteranganResult,
                errorText, manualCheckButton
            )
        )
    }

    /**
     * Same flow as AdminDashboardActivity.performValidation: only the loading section shows while
     * the request runs.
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
        // The input section is hidden too, so a second NIK cannot be entered while a request runs.
        resultSection.visibility = View.GONE
        errorSection.visibility = View.GONE
        loadingSection.visibility = View.VISIBLE
        loadingAnimation.playAnimation()

        // The response is handled on the main thread inside lifecycleScope, so the helpers below
        // can touch views directly.
        lifecycleScope.launch {
            when (val result = pkpValidationRepository.validateNik(nik)) {
                is NetworkResult.Success -> {
                    val response = result.data
                    // A successful HTTP reply with success false or no data is treated as a
                    // failure and shows the server's message.
                    if (response.success && response.data != null) {
                        // A missing cached flag counts as not cached.
                        showValidationResult(
                            response.data, response.cached ?: false,
                            inputSection, resultSection, loadingSection, errorSection,
                            statusIndicator, statusText, cacheIndicator,
                            nikResult, namaResult, keteranganResult
                        )
                    } else {
                        // The manual-check button appears only if the server sent a non-empty
                        // manual_check_url.
                        showError(
                            response.message,
                            response.manual_check_url,
                            errorText, loadingSection, resultSection, inputSection, errorSection, manualCheckButton
                        )
                    }
                }
                is NetworkResult.Error -> {
                    // Network failures pass a fixed non-empty URL, so the manual-check button is
                    // always offered after them.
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
     * Input and result stay visible together, so another NIK can be checked straight away.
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

        nikResult.text = data.nik
        namaResult.text = data.nama
        keteranganResult.text = data.keterangan

        // Any status other than the two known strings falls to the yellow "PERLU VERIFIKASI"
        // state.
        when (data.status) {
            "ELIGIBLE" -> {
                statusText.text = "ELIGIBLE"
                statusIndicator.setBackgroundResource(R.drawable.bg_circle_green)
            }
            "TIDAK_ELIGIBLE" -> {
                statusText.text = "TIDAK ELIGIBLE"
                statusIndicator.setBackgroundResource(R.drawable.bg_circle_red)
            }
            else -> {
                statusText.text = "PERLU VERIFIKASI"
                statusIndicator.setBackgroundResource(R.drawable.bg_circle_yellow)
            }
        }

        // Marks a reply served from cache rather than fetched fresh.
        cacheIndicator.visibility = if (cached) View.VISIBLE else View.GONE
    }

    /**
     * Hides the result section, so a result from an earlier NIK does not stay next to the error.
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
        // isNullOrEmpty treats null and "" the same, so either one hides the button.
        manualCheckButton.visibility = if (!manualUrl.isNullOrEmpty()) View.VISIBLE else View.GONE
    }


    /**
     * Entry points for the click listeners. They reach the private performValidation through the
     * activity argument.
     */
    companion object {
        /**
         * The validate button (ValidateNikClickListener). Checks run in order and stop at the
         * first failure, as in AdminDashboardActivity.
         */
        fun validateNik(
            nikEditText: TextInputEditText,
            nikInputLayout: TextInputLayout,
            activity: DashboardActivity,
            inputSection: LinearLayout,
            resultSection: LinearLayout,
            errorSection: LinearLayout,
            loadingSection: LinearLayout,
            loadingAnimation: LottieAnimationView,
            statusIndicator: View,
            statusText: TextView,
            cacheIndicator: TextView,
            nikResult: TextView,
            namaResult: TextView,
            keteranganResult: TextView,
            errorText: TextView,
            manualCheckButton: Button,
            view: View
        ) {
            // The input is trimmed first, so " 1234567890123456 " passes. "12345" fails on length,
            // and a 16-character value such as "12345678901234ab" fails on the digit check.
            val nik = nikEditText.text.toString().trim()

            if (nik.isEmpty()) {
                nikInputLayout.error = "NIK tidak boleh kosong"
                return
            }
            if (nik.length != 16) {
                nikInputLayout.error = "NIK harus 16 digit"
                return
            }
            if (!nik.all { it.isDigit() }) {
                nikInputLayout.error = "NIK hanya boleh berisi angka"
                return
            }

            // Clears an error left by an earlier invalid attempt.
            nikInputLayout.error = null

            activity.performValidation(
                nik, inputSection, resultSection, errorSection, loadingSection,
                loadingAnimation, statusIndicator, statusText, cacheIndicator,
                nikResult, namaResult, keteranganResult,
                errorText, manualCheckButton
            )
        }

        /**
         * The retry button (RetryValidationClickListener): only checks that the field is not empty.
         */
        fun retryValidation(
            nikEditText: TextInputEditText,
            activity: DashboardActivity,
            inputSection: LinearLayout,
            resultSection: LinearLayout,
            errorSection: LinearLayout,
            loadingSection: LinearLayout,
            loadingAnimation: LottieAnimationView,
            statusIndicator: View,
            statusText: TextView,
            cacheIndicator: TextView,
            nikResult: TextView,
            namaResult: TextView,
            keteranganResult: TextView,
            errorText: TextView,
            manualCheckButton: Button,
            view: View
        ) {
            val nik = nikEditText.text.toString().trim()
            // An empty field does nothing: no error is set and the current sections stay as they
            // are.
            if (nik.isNotEmpty()) {
                activity.performValidation(
                    nik, inputSection, resultSection, errorSection, loadingSection,
                    loadingAnimation, statusIndicator, statusText, cacheIndicator,
                    nikResult, namaResult, keteranganResult,
                    errorText, manualCheckButton
                )
            }
        }
    }
}

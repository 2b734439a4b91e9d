/*
 * Collects a rusunawa resident's registration form, scores its answers and sends it to the server.
 * onCreate binds the views, creates the repositories, the fused location client and the loading
 * dialog, then wires up the date field, the location buttons and the map. Pressing save runs
 * validateForm, saveFormData and submitFormDataToServer in that order. Location comes either from
 * the fused provider or from LocationPickerActivity. Both paths pass through updateLocationUi and
 * getAddressFromLocation, which fill the coordinate and region values that saveFormData later
 * copies into formData. The activity forwards its lifecycle and save-state callbacks to the
 * MapView.
 */
package com.alrezo.sinoman

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alrezo.sinoman.api.models.PkpValidationData
import com.alrezo.sinoman.api.repository.FormRepository
import com.alrezo.sinoman.api.repository.PkpValidationRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Activity untuk pendataan tambahan spesifik PENGHUNI RUSUNAWA.
 * Data dinamis menggunakan FormData dan file layout activity_admin_form_rusun.xml.
 */
class AdminFormRusunActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Each text field is paired with its TextInputLayout so an error message can be shown under
     * it. validateForm sets or clears errors only on the name and NIK layouts.
     */
    private lateinit var nameEditText: TextInputEditText
    private lateinit var nameInputLayout: TextInputLayout
    private lateinit var nikEditText: TextInputEditText
    private lateinit var nikInputLayout: TextInputLayout
    private lateinit var birthplaceEditText: TextInputEditText
    private lateinit var birthplaceInputLayout: TextInputLayout
    /**
     * saveFormData checks only for the male button. Any other state, including no selection at
     * all, is stored as "Perempuan".
     */
    private lateinit var genderRadioGroup: RadioGroup
    private lateinit var nokkEditText: TextInputEditText
    private lateinit var nokkInputLayout: TextInputLayout
    private lateinit var phoneEditText: TextInputEditText
    private lateinit var phoneInputLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var emailInputLayout: TextInputLayout

    private lateinit var apartmentAssistanceQuestionsLayout: View
    /**
     * For each of these groups, getScoreValueFromRadioGroup turns the checked button into a small
     * integer score, or 0 when nothing is chosen. saveFormData stores those scores in formData.
     */
    private lateinit var rusunDomicileStatusRadioGroup: RadioGroup
    private lateinit var rusunHeadOfFamilyStatusRadioGroup: RadioGroup
    private lateinit var rusunEmploymentStatusRadioGroup: RadioGroup
    private lateinit var rusunFamilyMembersCountRadioGroup: RadioGroup
    /**
     * getVulnerableMembersBitmask combines these two boxes into one Int: value 1 for the first box
     * and value 2 for the second.
     */
    private lateinit var rusunVulnerableMembers1: CheckBox
    private lateinit var rusunVulnerableMembers2: CheckBox
    private lateinit var rusunMonthlyIncomeRadioGroup: RadioGroup
    private lateinit var rusunMonthlyExpensesRadioGroup: RadioGroup
    private lateinit var rusunVehicleOwnershipRadioGroup: RadioGroup
    private lateinit var rusunJarakTempatKerjaRadioGroup: RadioGroup
    private lateinit var rusunPendidikanRadioGroup: RadioGroup
    private lateinit var rusunBPJSRadioGroup: RadioGroup
    private lateinit var rusunBantuanPemerintahRadioGroup: RadioGroup

    private lateinit var rusunMapView: MapView
    private lateinit var rusunGetCurrentLocationButton: Button
    private lateinit var rusunSelectLocationButton: Button
    /**
     * The latitude and longitude boxes only display the current coordinates. saveFormData reads
     * the activity's latitude and longitude properties, not the text in these boxes.
     */
    private lateinit var rusunLatitudeEditText: TextInputEditText
    private lateinit var rusunLongitudeEditText: TextInputEditText
    private lateinit var rusunLocationAddressEditText: TextInputEditText
    private lateinit var rusunLocationAddressInputLayout: TextInputLayout
    /**
     * saveFormData reads kapanewon, kelurahan and padukuhan from these text fields rather than
     * from the matching properties. Whatever text the field holds when saving is what gets stored,
     * including edits made after geocoding.
     */
    private lateinit var rusunKapanewonEditText: TextInputEditText
    private lateinit var rusunKapanewonInputLayout: TextInputLayout
    private lateinit var rusunKelurahanEditText: TextInputEditText
    private lateinit var rusunKelurahanInputLayout: TextInputLayout
    private lateinit var rusunPadukuhanEditText: TextInputEditText
    private lateinit var rusunPadukuhanInputLayout: TextInputLayout
    /**
     * Null until onMapReady runs. While it is null, showRusunLocationOnMap does nothing, so a
     * location set before the map is ready gets no marker.
     */
    private  var rusunGoogleMap: GoogleMap? = null

    /**
     * validateForm rejects the form while this box is unchecked and shows a toast instead of a
     * field error.
     */
    private lateinit var agreementCheckBox: CheckBox
    private lateinit var signatureEditText: TextInputEditText
    private lateinit var signatureInputLayout: TextInputLayout
    /**
     * Holds the date as dd/MM/yyyy text. submitFormDataToServer passes that text unchanged to
     * createFormSubmissionRequest.
     */
    private lateinit var registrationDateEditText: TextInputEditText
    private lateinit var registrationDateInputLayout: TextInputLayout
    private lateinit var saveButton: Button

    private lateinit var formRepository: FormRepository
    private lateinit var pkpValidationRepository: PkpValidationRepository
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Full-screen and not cancelable, so the user cannot interact with the form during a submit.
     * It is dismissed on a successful result, on an error result and in the exception handler.
     */
    private lateinit var loadingDialog: Dialog

    /**
     * The three codes differ, so onActivityResult and onRequestPermissionsResult can tell the
     * permission request, the map picker and the settings screen apart.
     */
    private val locationPermissionCode = 2000
    private val mapPickerRequestCode = 2001
    private val LOCATION_SETTINGS_REQUEST_CODE = 2002
    private val MAP_VIEW_BUNDLE_KEY = "MapViewBundleKeyRusun"

    /**
     * 0.0 acts as "no location yet". The picker button passes previous coordinates only when both
     * are non-zero, so latitude 0.0 with longitude 110.4 starts the picker with no extras.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    /**
     * Has no text field of its own. It is set only by getAddressFromLocation and by the restore
     * step in onCreate, and saveFormData copies it into locationKabupaten.
     */
    private var kabupaten: String = ""
    /**
     * Filled by getAddressFromLocation and copied into the matching text fields. Unlike kabupaten,
     * these are not written to the saved instance state.
     */
    private var kapanewon: String = ""
    private var kelurahan: String = ""
    private var padukuhan: String = ""
    /**
     * Only updateLocationUi sets this flag. Until a location is set, onBackPressed leaves without
     * asking, even if text has been typed.
     */
    private var formChanged = false

    // Objek FormData untuk Rusunawa
    private var formData = FormData()

    /**
     * initializeViews has to run first because every setup call after it uses lateinit views. The
     * restore step runs after initializeMapView and only refills latitude, longitude and
     * kabupaten. The coordinate text boxes and the map marker are not redrawn from those values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_form_rusun)

        initializeViews()
        formRepository = FormRepository(this)
        pkpValidationRepository = PkpValidationRepository(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The dialog is built once here and reused for every submit attempt.
        loadingDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(R.layout.dialog_loading)
            setCancelable(false)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Form Pendataan Rusun"

        setupDatePicker()
        setupLocationButtons()
        initializeMapView(savedInstanceState)
        // getDouble returns 0.0 for a missing key, which keeps the "no location" meaning when
        // nothing was saved.
        savedInstanceState?.run { latitude = getDouble("latitude"); longitude = getDouble("longitude"); kabupaten = getString("kabupaten", "") }

        saveButton.text = "Kirim Data Rusun"
        // If validation fails, nothing is saved or sent. saveFormData must run before
        // submitFormDataToServer, because the submit builds its request from formData.
        saveButton.setOnClickListener {
            if (validateForm()) {
                saveFormData()
                // Submit langsung ke server
                submitFormDataToServer()
            }
        }
    }

    /**
     * Binds every lateinit view field. Touching any of them before this runs throws
     * UninitializedPropertyAccessException.
     */
    private fun initializeViews() {
        nameEditText = findViewById(R.id.nameEditText); nameInputLayout = findViewById(R.id.nameInputLayout)
        nikEditText = findViewById(R.id.nikEditText); nikInputLayout = findViewById(R.id.nikInputLayout)
        birthplaceEditText = findViewById(R.id.birthplaceEditText); birthplaceInputLayout = findViewById(R.id.birthplaceInputLayout)
        genderRadioGroup = findViewById(R.id.genderRadioGroup)
        nokkEditText = findViewById(R.id.nokkEditText); nokkInputLayout = findViewById(R.id.nokkInputLayout)

        // --- INISIALISASI KONTAK & RUSUN ---
        phoneEditText = findViewById(R.id.phoneEditText); phoneInputLayout = findViewById(R.id.phoneInputLayout)
        emailEditText = findViewById(R.id.emailEditText); emailInputLayout = findViewById(R.id.emailInputLayout)
        apartmentAssistanceQuestionsLayout = findViewById(R.id.apartmentAssistanceQuestionsLayout)
        rusunDomicileStatusRadioGroup = findViewById(R.id.rusunDomicileStatusRadioGroup)
        rusunHeadOfFamilyStatusRadioGroup = findViewById(R.id.rusunHeadOfFamilyStatusRadioGroup)
        rusunEmploymentStatusRadioGroup = findViewById(R.id.rusunEmploymentStatusRadioGroup)
        rusunFamilyMembersCountRadioGroup = findViewById(R.id.rusunFamilyMembersCountRadioGroup)
        rusunVulnerableMembers1 = findViewById(R.id.rusunVulnerableMembers1)
        rusunVulnerableMembers2 = findViewById(R.id.rusunVulnerableMembers2)
        rusunMonthlyIncomeRadioGroup = findViewById(R.id.rusunMonthlyIncomeRadioGroup)
        rusunMonthlyExpensesRadioGroup = findViewById(R.id.rusunMonthlyExpensesRadioGroup)
        rusunVehicleOwnershipRadioGroup = findViewById(R.id.rusunVehicleOwnershipRadioGroup)
        rusunJarakTempatKerjaRadioGroup = findViewById(R.id.rusunJarakTempatKerjaRadioGroup)
        rusunPendidikanRadioGroup = findViewById(R.id.rusunPendidikanRadioGroup)
        rusunBPJSRadioGroup = findViewById(R.id.rusunBPJSRadioGroup)
        rusunBantuanPemerintahRadioGroup = findViewById(R.id.rusunBantuanPemerintahRadioGroup)

        // --- INISIALISASI LOKASI RUSUN ---
        rusunGetCurrentLocationButton = findViewById(R.id.rusunGetCurrentLocationButton)
        rusunSelectLocationButton = findViewById(R.id.rusunSelectLocationButton)
        rusunLatitudeEditText = findViewById(R.id.rusunLatitudeEditText)
        rusunLongitudeEditText = findViewById(R.id.rusunLongitudeEditText)
        rusunLocationAddressEditText = findViewById(R.id.rusunLocationAddressEditText)
        rusunLocationAddressInputLayout = findViewById(R.id.rusunLocationAddressInputLayout)
        rusunKapanewonEditText = findViewById(R.id.rusunKapanewonEditText); rusunKapanewonInputLayout = findViewById(R.id.rusunKapanewonInputLayout)
        rusunKelurahanEditText = findViewById(R.id.rusunKelurahanEditText); rusunKelurahanInputLayout = findViewById(R.id.rusunKelurahanInputLayout)
        rusunPadukuhanEditText = findViewById(R.id.rusunPadukuhanEditText); rusunPadukuhanInputLayout = findViewById(R.id.rusunPadukuhanInputLayout)
        rusunMapView = findViewById(R.id.rusunMapView)

        agreementCheckBox = findViewById(R.id.agreementCheckBox)
        signatureEditText = findViewById(R.id.signatureEditText); signatureInputLayout = findViewById(R.id.signatureInputLayout)
        registrationDateEditText = findViewById(R.id.registrationDateEditText); registrationDateInputLayout = findViewById(R.id.registrationDateInputLayout)
        saveButton = findViewById(R.id.saveButton)
    }

    /**
     * The field is prefilled with today's date. The same calendar object is captured by both
     * listeners, so the picker reopens on the last chosen date.
     */
    private fun setupDatePicker() {
        val calendar = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        registrationDateEditText.setText(dateFormat.format(calendar.time))

        // Calendar and DatePickerDialog both number months from 0, so the value passes straight
        // through. Day 5 of month index 2 formats as "05/03/" followed by the year.
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            registrationDateEditText.setText(dateFormat.format(calendar.time))
        }

        registrationDateEditText.setOnClickListener {
            DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * The current-location button goes through the services and permission checks. The picker's
     * result comes back in onActivityResult under mapPickerRequestCode.
     */
    private fun setupLocationButtons() {
        rusunGetCurrentLocationButton.setOnClickListener { requestLocationPermissions() }
        rusunSelectLocationButton.setOnClickListener {
            val intent = Intent(this, LocationPickerActivity::class.java).apply {
                if (latitude != 0.0 && longitude != 0.0) {
                    putExtra("extra_latitude", latitude)
                    putExtra("extra_longitude", longitude)
                }
            }
            startActivityForResult(intent, mapPickerRequestCode)
        }
    }

    /**
     * MapView.onCreate must get the map's own sub-bundle before the other forwarded callbacks run.
     * getMapAsync delivers the map later through onMapReady.
     */
    private fun initializeMapView(savedInstanceState: Bundle?) {
        val mapViewBundle = savedInstanceState?.getBundle(MAP_VIEW_BUNDLE_KEY)
        rusunMapView.onCreate(mapViewBundle)
        rusunMapView.getMapAsync(this)
    }

    /**
     * All three checks run without stopping at the first failure, so every problem shows at once.
     * A passing field has its error cleared so a stale message goes away.
     */
    private fun validateForm(): Boolean {
        var isValid = true
        if (nameEditText.text.isNullOrBlank()) { nameInputLayout.error = "Wajib diisi"; isValid = false } else { nameInputLayout.error = null }
        // The !! cannot fail because isNullOrBlank is checked first and || short-circuits. A
        // 15-character NIK gets the 16-digit error.
        if (nikEditText.text.isNullOrBlank() || nikEditText.text!!.length != 16) { nikInputLayout.error = "NIK harus 16 digit"; isValid = false } else { nikInputLayout.error = null }
        if (!agreementCheckBox.isChecked) { Toast.makeText(this, "Anda harus menyetujui pernyataan", Toast.LENGTH_SHORT).show(); isValid = false }
        return isValid
    }

    private fun saveFormData() {
        // Inside apply, unqualified names such as latitude resolve to formData's properties, so
        // the activity's values are read through this@AdminFormRusunActivity. For the same reason,
        // this inside the block is formData, which is what calculateRusunScore and save receive.
        formData.apply {
            name = nameEditText.text.toString()
            nik = nikEditText.text.toString()
            birthplace = birthplaceEditText.text.toString()
            nokk = nokkEditText.text.toString()

            // --- SIMPAN DATA KONTAK ---
            phone = phoneEditText.text.toString().trim()
            email = emailEditText.text.toString()

            // Cek Jenis Kelamin
            gender = if (genderRadioGroup.checkedRadioButtonId == R.id.maleRadioButton) "Laki-laki" else "Perempuan"

            // Koordinat & Alamat Rusunawa
            latitude = this@AdminFormRusunActivity.latitude
            // Only phone is trimmed. The other text values are stored as typed, including
            // surrounding spaces.
            longitude = this@AdminFormRusunActivity.longitude
            locationAddress = rusunLocationAddressEditText.text.toString()
            locationKapanewon = rusunKapanewonEditText.text.toString()
            locationKelurahan = rusunKelurahanEditText.text.toString()
            locationPadukuhan = rusunPadukuhanEditText.text.toString()
            locationKabupaten = this@AdminFormRusunActivity.kabupaten

            // --- SIMPAN JAWABAN ASISTENSI RUSUNAWA ---
            rusunDomicileStatus = getScoreValueFromRadioGroup(rusunDomicileStatusRadioGroup)
            rusunHeadOfFamilyStatus = getScoreValueFromRadioGroup(rusunHeadOfFamilyStatusRadioGroup)
            rusunEmploymentStatus = getScoreValueFromRadioGroup(rusunEmploymentStatusRadioGroup)
            rusunFamilyMembersCount = getScoreValueFromRadioGroup(rusunFamilyMembersCountRadioGroup)
            rusunMonthlyIncome = getScoreValueFromRadioGroup(rusunMonthlyIncomeRadioGroup)
            rusunMonthlyExpenses = getScoreValueFromRadioGroup(rusunMonthlyExpensesRadioGroup)
            rusunVehicleOwnership = getScoreValueFromRadioGroup(rusunVehicleOwnershipRadioGroup)
            rusunJarakTempatKerja = getScoreValueFromRadioGroup(rusunJarakTempatKerjaRadioGroup)
            rusunPendidikan = getScoreValueFromRadioGroup(rusunPendidikanRadioGroup)
            rusunBPJS = getScoreValueFromRadioGroup(rusunBPJSRadioGroup)
            rusunBantuanPemerintah = getScoreValueFromRadioGroup(rusunBantuanPemerintahRadioGroup)

            // Bitmask Kelompok Rentan (Checkbox)
            rusunVulnerableMembersBitmask = getVulnerableMembersBitmask()

            // --- HITUNG SKOR OTOMATIS ---
            totalScore = FormData.calculateRusunScore(this)

            // Runs after totalScore is assigned, so the saved copy includes the score computed
            // from the answers set above.
            FormData.save(this@AdminFormRusunActivity, this)
            Toast.makeText(this@AdminFormRusunActivity, "Data berhasil disimpan lokal", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Bits are OR-ed in one at a time: both boxes checked give 3, only the second gives 2, none
     * gives 0.
     */
    private fun getVulnerableMembersBitmask(): Int {
        var bitmask = 0
        if (rusunVulnerableMembers1.isChecked) bitmask = bitmask or 1
        if (rusunVulnerableMembers2.isChecked) bitmask = bitmask or 2
        return bitmask
    }

    /**
     * Helper untuk mendapatkan nilai skor dari RadioGroup.
     */
    private fun getScoreValueFromRadioGroup(radioGroup: RadioGroup): Int {
        val checkedId = radioGroup.checkedRadioButtonId
        if (checkedId == -1) return 0 // Tidak ada pilihan

        // The group is matched by the View object passed in. Within each group, button n scores n,
        // so rusunMonthlyIncome3 gives 3. An id missing from the list scores 0, the same as no
        // choice.
        return when (radioGroup) {
            rusunDomicileStatusRadioGroup -> when(checkedId) { R.id.rusunDomicileStatus1 -> 1; R.id.rusunDomicileStatus2 -> 2; R.id.rusunDomicileStatus3 -> 3; R.id.rusunDomicileStatus4 -> 4; R.id.rusunDomicileStatus5 -> 5; else -> 0 }
            rusunHeadOfFamilyStatusRadioGroup -> when(checkedId) { R.id.rusunHeadOfFamilyStatus1 -> 1; R.id.rusunHeadOfFamilyStatus2 -> 2; R.id.rusunHeadOfFamilyStatus3 -> 3; else -> 0 }
            rusunEmploymentStatusRadioGroup -> when(checkedId) { R.id.rusunEmploymentStatus1 -> 1; R.id.rusunEmploymentStatus2 -> 2; R.id.rusunEmploymentStatus3 -> 3; else -> 0 }
            rusunFamilyMembersCountRadioGroup -> when(checkedId) { R.id.rusunFamilyMembersCount1 -> 1; R.id.rusunFamilyMembersCount2 -> 2; R.id.rusunFamilyMembersCount3 -> 3; R.id.rusunFamilyMembersCount4 -> 4; else -> 0 }
            rusunMonthlyIncomeRadioGroup -> when(checkedId) { R.id.rusunMonthlyIncome1 -> 1; R.id.rusunMonthlyIncome2 -> 2; R.id.rusunMonthlyIncome3 -> 3; R.id.rusunMonthlyIncome4 -> 4; R.id.rusunMonthlyIncome5 -> 5; else -> 0 }
            rusunMonthlyExpensesRadioGroup -> when(checkedId) { R.id.rusunMonthlyExpenses1 -> 1; R.id.rusunMonthlyExpenses2 -> 2; R.id.rusunMonthlyExpenses3 -> 3; R.id.rusunMonthlyExpenses4 -> 4; R.id.rusunMonthlyExpenses5 -> 5; else -> 0 }
            rusunVehicleOwnershipRadioGroup -> when(checkedId) { R.id.rusunVehicleOwnership1 -> 1; R.id.rusunVehicleOwnership2 -> 2; R.id.rusunVehicleOwnership3 -> 3; else -> 0 }
            rusunJarakTempatKerjaRadioGroup -> when(checkedId) { R.id.rusunJarakTempatKerja1 -> 1; R.id.rusunJarakTempatKerja2 -> 2; R.id.rusunJarakTempatKerja3 -> 3; R.id.rusunJarakTempatKerja4 -> 4; else -> 0 }
            rusunPendidikanRadioGroup -> when(checkedId) { R.id.rusunPendidikan1 -> 1; R.id.rusunPendidikan2 -> 2; R.id.rusunPendidikan3 -> 3; R.id.rusunPendidikan4 -> 4; else -> 0 }
            // Here the first button scores 3 and the third scores 1.
            rusunBPJSRadioGroup -> when(checkedId) { R.id.rusunBPJS1 -> 3; R.id.rusunBPJS2 -> 2; R.id.rusunBPJS3 -> 1; else -> 0 } // Skor BPJS terbalik
            rusunBantuanPemerintahRadioGroup -> when(checkedId) { R.id.rusunBantuanPemerintah1 -> 1; R.id.rusunBantuanPemerintah2 -> 2; R.id.rusunBantuanPemerintah3 -> 3; else -> 0 }
            else -> 0
        }
    }

    /**
     * The date text is read before the coroutine starts. The coroutine runs in lifecycleScope, so
     * it is cancelled if the activity is destroyed mid-request.
     */
    private fun submitFormDataToServer() {
        loadingDialog.show()
        val regDateForApi = registrationDateEditText.text.toString()

        lifecycleScope.launch {
            try {
                var pkpValidationData: PkpValidationData? = null
                val nik = nikEditText.text.toString().trim()
                // NIK validation only enriches the request. On error or an unsuccessful reply,
                // pkpValidationData stays null and the form is still submitted.
                if (nik.isNotEmpty()) {
                    val validationResult = pkpValidationRepository.validateNik(nik)
                    when (validationResult) {
                        is NetworkResult.Success -> {
                            if (validationResult.data.success && validationResult.data.data != null) {
                                pkpValidationData = validationResult.data.data
                            }
                        }
                        is NetworkResult.Error -> {
                            Log.e("AdminFormRusunActivity", "PKP Validation error: ${validationResult.message}")
                        }
                        else -> { /* Loading - do nothing */ }
                    }
                }

                // "RUSUN" marks the form type for the repository. pkpValidationData is null
                // whenever the NIK lookup did not return usable data.
                val request = formRepository.createFormSubmissionRequest(formData, "RUSUN", regDateForApi, pkpValidationData)
                val submitResult = formRepository.submitFormData(request)

                when (submitResult) {
                    is NetworkResult.Success -> {
                        loadingDialog.dismiss()
                        Toast.makeText(this@AdminFormRusunActivity, "Data Rusun berhasil dikirim!", Toast.LENGTH_LONG).show()
                        // The activity closes only on success. After an error it stays open with
                        // the fields intact.
                        FormData.clear(this@AdminFormRusunActivity) // Bersihkan antrean lokal
                        finish() // Tutup activity
                    }
                    is NetworkResult.Error -> {
                        // The "Coba Lagi" button has no listener and only closes the dialog.
                        // Retrying means pressing save again, which re-validates, re-saves and
                        // resubmits.
                        loadingDialog.dismiss()
                        AlertDialog.Builder(this@AdminFormRusunActivity)
                            .setTitle("Gagal Mengirim Data")
                            .setMessage(submitResult.message)
                            .setPositiveButton("Coba Lagi", null).show()
                    }
                    is NetworkResult.Loading -> { /* Is Loading */ }
                }
            } catch (e: Exception) {
                loadingDialog.dismiss()
                // catch (Exception) also catches coroutine cancellation. Rethrowing it after
                // dismissing the dialog lets the cancellation continue instead of showing an error
                // dialog.
                if (e is CancellationException) throw e
                AlertDialog.Builder(this@AdminFormRusunActivity)
                    .setTitle("Error Kritis")
                    .setMessage("Terjadi kesalahan: ${e.message}")
                    .setPositiveButton("OK", null).show()
            }
        }
    }

    // --- Utility Methods Lokasi ---

    private fun requestLocationPermissions() {
        // Location services are checked before permission. When the user returns from the settings
        // screen, onActivityResult calls this again.
        if (!isLocationEnabled()) {
            showLocationServicesDialog()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), locationPermissionCode)
        } else { getCurrentLocation() }
    }

    /**
     * lastLocation returns a cached fix and can be null. In that case nothing is updated and no
     * message is shown.
     */
    private fun getCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            location?.let {
                updateLocationUi(it.latitude, it.longitude)
                getAddressFromLocation(it)
            }
        }
    }

    /**
     * getFromLocation is the blocking call and runs on the calling thread, which is the main
     * thread on both paths here. It asks for at most one result, and an empty or null list leaves
     * every field unchanged. Only IOException is caught, and its message is written into the
     * address field.
     */
    private fun getAddressFromLocation(location: Location) {
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            if (!addresses.isNullOrEmpty()) {
                val address = addresses[0]
                rusunLocationAddressEditText.setText((0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) })
                // Ekstrak parsial Kapanewon, dsb.
                kabupaten = address.subAdminArea ?: address.locality ?: address.adminArea ?: "Unknown"
                kapanewon = address.locality ?: ""
                kelurahan = address.subLocality ?: ""
                padukuhan = address.featureName ?: ""
                rusunKapanewonEditText.setText(kapanewon)
                rusunKelurahanEditText.setText(kelurahan)
                rusunPadukuhanEditText.setText(padukuhan)
            }
        } catch (e: IOException) { rusunLocationAddressEditText.setText("Error geocoder: ${e.message}") }
    }

    /**
     * clear() removes the previous marker, so at most one marker is shown, centred at zoom 15.
     */
    private fun showRusunLocationOnMap(lat: Double, lng: Double) {
        rusunGoogleMap?.let { map ->
            val latLng = LatLng(lat, lng)
            map.clear(); map.addMarker(MarkerOptions().position(latLng).title("Lokasi Terpilih"))
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator: 110.4 becomes "110.400000".
     */
    private fun updateLocationUi(lat: Double, lng: Double) {
        latitude = lat; longitude = lng
        rusunLatitudeEditText.setText(String.format(Locale.US, "%.6f", lat)); rusunLongitudeEditText.setText(String.format(Locale.US, "%.6f", lng))
        showRusunLocationOnMap(lat, lng)
        formChanged = true
    }

    /**
     * Either the GPS or the network provider is enough to count as enabled.
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The settings screen is opened for a result. The matching branch in onActivityResult ignores
     * resultCode and checks the providers again instead.
     */
    private fun showLocationServicesDialog() {
        AlertDialog.Builder(this).setTitle("Lokasi Tidak Aktif").setMessage("Layanan lokasi dinonaktifkan. Silakan aktifkan untuk menggunakan fitur ini.")
            .setPositiveButton("Pengaturan") { _, _ -> startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS_REQUEST_CODE) }
            .setNegativeButton("Batal", null).show()
    }

    /**
     * Stores the map for showRusunLocationOnMap. Nothing is drawn here, so a location chosen
     * earlier gets no marker until it is set again.
     */
    override fun onMapReady(map: GoogleMap) {
        rusunGoogleMap = map
        map.uiSettings.isZoomControlsEnabled = true
    }

    /**
     * Each callback goes to the MapView after super, as MapView needs for drawing and for
     * releasing its resources.
     */
    override fun onResume() { super.onResume(); rusunMapView.onResume() }
    override fun onStart() { super.onStart(); rusunMapView.onStart() }
    override fun onStop() { super.onStop(); rusunMapView.onStop() }
    override fun onPause() { super.onPause(); rusunMapView.onPause() }
    override fun onDestroy() { super.onDestroy(); rusunMapView.onDestroy() }
    override fun onLowMemory() { super.onLowMemory(); rusunMapView.onLowMemory() }
    /**
     * The map state lives in its own sub-bundle under MAP_VIEW_BUNDLE_KEY, which initializeMapView
     * reads back on recreation. The chosen coordinates and kabupaten are saved beside it for onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); var mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY); if (mapViewBundle == null) { mapViewBundle = Bundle(); outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle) }; rusunMapView.onSaveInstanceState(mapViewBundle); outState.putDouble("latitude", latitude); outState.putDouble("longitude", longitude); outState.putString("kabupaten", kabupaten) }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it gets the same exit confirmation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean { if (item.itemId == android.R.id.home) { onBackPressed(); return true }; return super.onOptionsItemSelected(item) }
    /**
     * "Ya, Keluar" calls finish() directly. The dialog only appears after a location has been set.
     */
    override fun onBackPressed() { if (formChanged) { AlertDialog.Builder(this).setTitle("Keluar dari Form?").setMessage("Perubahan yang Anda buat belum disimpan. Apakah Anda yakin ingin keluar?").setPositiveButton("Ya, Keluar") { _, _ -> finish() }.setNegativeButton("Tidak", null).show() } else { super.onBackPressed() } }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a null Intent leaves the current location untouched.
        if (requestCode == mapPickerRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            // Missing extras fall back to 0.0 and an empty address, which then overwrites the
            // address field. The region fields are looked up again for the picked point.
            val pickedLat = data.getDoubleExtra("extra_latitude", 0.0); val pickedLng = data.getDoubleExtra("extra_longitude", 0.0); val pickedAddress = data.getStringExtra("extra_address") ?: ""
            // getAddressFromLocation fills the address before setText runs, so the picker's
            // address is the one left in the field. The region fields and kabupaten still come
            // from the geocoder.
            updateLocationUi(pickedLat, pickedLng); getAddressFromLocation(Location("picker").apply { latitude = pickedLat; longitude = pickedLng }); rusunLocationAddressEditText.setText(pickedAddress)
        } else if (requestCode == LOCATION_SETTINGS_REQUEST_CODE && isLocationEnabled()) { requestLocationPermissions() }
    }

    /**
     * Reached after ActivityCompat.requestPermissions. On a grant, getCurrentLocation checks the
     * fine-location permission again before reading the location.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result, fine location, is checked. An empty
        // result array counts as denied.
        if (requestCode == locationPermissionCode) { if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) { getCurrentLocation() } else { Toast.makeText(this, "Izin lokasi ditolak", Toast.LENGTH_SHORT).show() } }
    }
}

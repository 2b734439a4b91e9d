/*
 * Runs one household data-entry screen: personal details, a location, 21 required scored radio
 * questions plus one conditional question, and ten house photos. When the save button is pressed,
 * validateForm gates the flow, saveFormData copies the views into formData and scores each answer,
 * and submitFormDataToServer checks the NIK, posts the form and then uploads the photos under the
 * returned registration id. Each photo button records its category in currentUploadType before the
 * camera or gallery launcher returns a URI, and handleFilePicked stores that URI in the matching
 * field. The device's last location or a picker activity fills the coordinates, and a Geocoder
 * fills the region fields. MapView lifecycle calls are forwarded by hand.
 */
package com.alrezo.sinoman

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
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
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The class implements OnMapReadyCallback so that mapView.getMapAsync(this) delivers the map to
 * onMapReady, which is the only place googleMap is set.
 */
class AdminFormRtlhActivity : AppCompatActivity(), OnMapReadyCallback {

    // UI Elements - Basic Information
    private lateinit var nameEditText: TextInputEditText
    private lateinit var nameInputLayout: TextInputLayout
    private lateinit var nikEditText: TextInputEditText
    private lateinit var nikInputLayout: TextInputLayout
    private lateinit var birthplaceEditText: TextInputEditText
    private lateinit var birthplaceInputLayout: TextInputLayout
    private lateinit var genderRadioGroup: RadioGroup
    private lateinit var nokkEditText: TextInputEditText
    private lateinit var nokkInputLayout: TextInputLayout
    private lateinit var phoneEditText: TextInputEditText
    private lateinit var phoneInputLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var emailInputLayout: TextInputLayout

    // UI Elements - House Assistance Questions
    private lateinit var houseAssistanceQuestionsLayout: View
    /**
     * Each question group's checked button id becomes a score in getScoreValueFromRadioGroup.
     * Adding a question means touching initializeViews, requiredRadioGroups in validateForm,
     * saveFormData and that method's when, or the answer scores 0.
     */
    private lateinit var rtlhDomicileStatusRadioGroup: RadioGroup
    private lateinit var rtlhDependentsCountRadioGroup: RadioGroup
    private lateinit var rtlhEmploymentStatusRadioGroup: RadioGroup
    private lateinit var rtlhMonthlyIncomeRadioGroup: RadioGroup
    private lateinit var rtlhMonthlyExpensesRadioGroup: RadioGroup
    private lateinit var rtlhVehicleOwnershipRadioGroup: RadioGroup
    private lateinit var rtlhHousingOwnershipStatusRadioGroup: RadioGroup
    private lateinit var rtlhOwnershipProofRadioGroup: RadioGroup
    /**
     * This group is made visible only when rtlhOwnershipProof1 is checked, and it is left out of
     * the required list in validateForm, so it may have no selection at save time.
     */
    private lateinit var rtlhOwnershipProofTypeRadioGroup: RadioGroup
    private lateinit var rtlhHouseSizeRadioGroup: RadioGroup
    private lateinit var rtlhFloorTypeRadioGroup: RadioGroup
    private lateinit var rtlhRoofTypeRadioGroup: RadioGroup
    private lateinit var rtlhWallTypeRadioGroup: RadioGroup
    private lateinit var rtlhVentilationRadioGroup: RadioGroup
    private lateinit var rtlhDrinkingWaterSourceRadioGroup: RadioGroup
    private lateinit var rtlhLightingSourceRadioGroup: RadioGroup
    private lateinit var rtlhCookingFuelRadioGroup: RadioGroup
    private lateinit var rtlhToiletFacilityRadioGroup: RadioGroup
    private lateinit var rtlhPenyakitKronisRadioGroup: RadioGroup
    private lateinit var rtlhPendidikanRadioGroup: RadioGroup
    private lateinit var rtlhBPJSRadioGroup: RadioGroup
    private lateinit var rtlhBantuanPemerintahRadioGroup: RadioGroup

    // UI Elements - Location Information
    private lateinit var getCurrentLocationButton: Button
    private lateinit var selectLocationButton: Button
    private lateinit var latitudeEditText: TextInputEditText
    private lateinit var longitudeEditText: TextInputEditText
    private lateinit var locationAddressEditText: TextInputEditText
    private lateinit var locationAddressInputLayout: TextInputLayout
    private lateinit var kapanewonEditText: TextInputEditText
    private lateinit var kapanewonInputLayout: TextInputLayout
    private lateinit var kelurahanEditText: TextInputEditText
    private lateinit var kelurahanInputLayout: TextInputLayout
    private lateinit var padukuhanEditText: TextInputEditText
    private lateinit var padukuhanInputLayout: TextInputLayout
    /**
     * MapView does not follow the activity lifecycle on its own; the overrides near the end of the
     * class forward each callback to it.
     */
    private lateinit var mapView: MapView

    // UI Elements - Form Footer
    private lateinit var agreementCheckBox: CheckBox
    private lateinit var signatureEditText: TextInputEditText
    private lateinit var signatureInputLayout: TextInputLayout
    private lateinit var registrationDateEditText: TextInputEditText
    private lateinit var registrationDateInputLayout: TextInputLayout
    /**
     * In the shown code only updateLocationUi sets this and only saveFormData clears it;
     * onBackPressed reads it to decide whether to ask before leaving.
     */
    private var formChanged = false

    // Camera and photo handling
    private lateinit var cameraLauncher: ActivityResultLauncher<Uri>
    private lateinit var galleryLauncher: ActivityResultLauncher<String>
    /**
     * TakePicture only reports success as a Boolean, so the target URI is kept here between
     * launching the camera and its callback.
     */
    private var currentPhotoUri: Uri? = null
    /**
     * Category key of the photo being chosen. It is set by showPhotoSelectionDialog and read later
     * in createImageFile, the camera callback and the gallery callback. It stays empty until a
     * dialog has been opened.
     */
    private var currentUploadType: String = ""

    // Photo URIs for RTLH-specific photos
    private var lantaiPhotoUri: Uri? = null
    /**
     * These stay null until a photo is chosen, and validateForm needs all ten set. The category
     * keys that route a URI here must match across handleFilePicked, updateUploadButton and
     * photoMappings in submitFormDataToServer.
     */
    private var ruangkeluargaPhotoUri: Uri? = null
    private var atapPhotoUri: Uri? = null
    private var terasPhotoUri: Uri? = null
    private var sumberairPhotoUri: Uri? = null
    private var ruangdapurPhotoUri: Uri? = null
    private var ruangkamarPhotoUri: Uri? = null
    private var ruangmandiPhotoUri: Uri? = null
    private var dindingPhotoUri: Uri? = null
    private var sanitasiPhotoUri: Uri? = null

    // Utility variables
    private lateinit var formRepository: FormRepository
    private lateinit var pkpValidationRepository: PkpValidationRepository
    private lateinit var loadingDialog: Dialog
    /**
     * Holds the one error dialog currently shown, so showErrorDialog can dismiss it before
     * stacking another.
     */
    private var currentDialog: Dialog? = null

    // Other variables
    private lateinit var saveButton: Button
    /**
     * These request codes are distinct from CAMERA_PERMISSION_CODE (1001), so
     * onRequestPermissionsResult and onActivityResult can tell the flows apart.
     */
    private val locationPermissionCode = 2000
    private val mapPickerRequestCode = 2001
    private val LOCATION_SETTINGS_REQUEST_CODE = 2002
    /**
     * 0.0 doubles as "no location yet". The picker button passes coordinates on only when both
     * values are non-zero.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var googleMap: GoogleMap? = null
    /**
     * Key shared by initializeMapView and onSaveInstanceState for the MapView's own state bundle.
     */
    private val MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey"

    // Location data holders
    private var kabupaten: String = ""
    /**
     * kabupaten has no edit text and is saved from this field. For the other three, saveFormData
     * reads the edit texts, so typing over them overrides the geocoded values.
     */
    private var kapanewon: String = ""
    private var kelurahan: String = ""
    private var padukuhan: String = ""

    /**
     * Replaced in onCreate by FormData.load. It then accumulates the view values that saveFormData
     * writes and submitFormDataToServer sends.
     */
    private var formData: FormData = FormData()

    companion object {
        // Request code for the camera permission prompt. It is matched in
        // onRequestPermissionsResult to retry takePhotoFromCamera.
        private const val CAMERA_PERMISSION_CODE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_form_rtlh)

        // This must run first. Every later setup step reads the lateinit view fields, and touching
        // one before it is assigned throws UninitializedPropertyAccessException.
        initializeViews()

        // Inisialisasi Repository dan Clients
        formRepository = FormRepository(this)
        pkpValidationRepository = PkpValidationRepository(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Setup Loading Dialog
        loadingDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        loadingDialog.setContentView(R.layout.dialog_loading)
        loadingDialog.setCancelable(false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Form Pendataan RTLH"

        // This restores the locally saved form before the listeners are wired. FormData.clear
        // after a successful upload is what empties it again.
        formData = FormData.load(this)
        populateFormWithData()

        // Setup the rest of the logic
        setupFormChangeListeners()
        setupDatePicker()
        setupLocationButtons()
        setupOwnershipProofRadioGroup()
        // The MapView receives its saved sub-bundle here, before the coordinates are restored on
        // the next line.
        initializeMapView(savedInstanceState)
        // Restores the values written in onSaveInstanceState. Missing keys fall back to 0.0 and an
        // empty kabupaten, which leaves the picker without starting coordinates.
        savedInstanceState?.run { latitude = getDouble("latitude"); longitude = getDouble("longitude"); kabupaten = getString("kabupaten", "") }

        // Photo handling launchers
        cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) currentPhotoUri?.let { handlePhotoTaken(it, currentUploadType) }
        }
        // Both launchers are registered in onCreate because registerForActivityResult must be
        // called before the activity is started. The camera callback above ignores a cancelled
        // shot (success false), and a cancelled gallery pick arrives here as null and is dropped.
        galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) handleFilePicked(uri, currentUploadType)
        }
        setupPhotoUploadButtons()

        // Set the button text
        saveButton.text = "Kirim Data RTLH"

        // Set the OnClickListener to handle validation and submission
        saveButton.setOnClickListener {
            // Saving comes first because submitFormDataToServer sends formData, which only
            // saveFormData fills from the views. If validation fails, nothing is saved or sent.
            if (validateForm()) {
                saveFormData() // Save locally
                submitFormDataToServer() // Send to server
            }
        }
    }

    /**
     * Binds every view field to its layout id. A missing id makes findViewById return null, and
     * the first use of that field then fails.
     */
    private fun initializeViews() {
        // Basic Information
        nameEditText = findViewById(R.id.nameEditText)
        nameInputLayout = findViewById(R.id.nameInputLayout)
        nikEditText = findViewById(R.id.nikEditText)
        nikInputLayout = findViewById(R.id.nikInputLayout)
        birthplaceEditText = findViewById(R.id.birthplaceEditText)
        birthplaceInputLayout = findViewById(R.id.birthplaceInputLayout)
        genderRadioGroup = findViewById(R.id.genderRadioGroup)
        nokkEditText = findViewById(R.id.nokkEditText)
        nokkInputLayout = findViewById(R.id.nokkInputLayout)
        phoneEditText = findViewById(R.id.phoneEditText)
        phoneInputLayout = findViewById(R.id.phoneInputLayout)
        emailEditText = findViewById(R.id.emailEditText)
        emailInputLayout = findViewById(R.id.emailInputLayout)

        // House Assistance Questions
        houseAssistanceQuestionsLayout = findViewById(R.id.houseAssistanceQuestionsLayout)
        rtlhDomicileStatusRadioGroup = findViewById(R.id.rtlhDomicileStatusRadioGroup)
        rtlhDependentsCountRadioGroup = findViewById(R.id.rtlhDependentsCountRadioGroup)
        rtlhEmploymentStatusRadioGroup = findViewById(R.id.rtlhEmploymentStatusRadioGroup)
        rtlhMonthlyIncomeRadioGroup = findViewById(R.id.rtlhMonthlyIncomeRadioGroup)
        rtlhMonthlyExpensesRadioGroup = findViewById(R.id.rtlhMonthlyExpensesRadioGroup)
        rtlhVehicleOwnershipRadioGroup = findViewById(R.id.rtlhVehicleOwnershipRadioGroup)
        rtlhHousingOwnershipStatusRadioGroup = findViewById(R.id.rtlhHousingOwnershipStatusRadioGroup)
        rtlhOwnershipProofRadioGroup = findViewById(R.id.rtlhOwnershipProofRadioGroup)
        rtlhOwnershipProofTypeRadioGroup = findViewById(R.id.rtlhOwnershipProofTypeRadioGroup)
        rtlhHouseSizeRadioGroup = findViewById(R.id.rtlhHouseSizeRadioGroup)
        rtlhFloorTypeRadioGroup = findViewById(R.id.rtlhFloorTypeRadioGroup)
        rtlhRoofTypeRadioGroup = findViewById(R.id.rtlhRoofTypeRadioGroup)
        rtlhWallTypeRadioGroup = findViewById(R.id.rtlhWallTypeRadioGroup)
        rtlhVentilationRadioGroup = findViewById(R.id.rtlhVentilationRadioGroup)
        rtlhDrinkingWaterSourceRadioGroup = findViewById(R.id.rtlhDrinkingWaterSourceRadioGroup)
        rtlhLightingSourceRadioGroup = findViewById(R.id.rtlhLightingSourceRadioGroup)
        rtlhCookingFuelRadioGroup = findViewById(R.id.rtlhCookingFuelRadioGroup)
        rtlhToiletFacilityRadioGroup = findViewById(R.id.rtlhToiletFacilityRadioGroup)
        rtlhPenyakitKronisRadioGroup = findViewById(R.id.rtlhPenyakitKronisRadioGroup)
        rtlhPendidikanRadioGroup = findViewById(R.id.rtlhPendidikanRadioGroup)
        rtlhBPJSRadioGroup = findViewById(R.id.rtlhBPJSRadioGroup)
        rtlhBantuanPemerintahRadioGroup = findViewById(R.id.rtlhBantuanPemerintahRadioGroup)

        // Location Information
        getCurrentLocationButton = findViewById(R.id.getCurrentLocationButton)
        selectLocationButton = findViewById(R.id.selectLocationButton)
        latitudeEditText = findViewById(R.id.latitudeEditText)
        longitudeEditText = findViewById(R.id.longitudeEditText)
        locationAddressEditText = findViewById(R.id.locationAddressEditText)
        locationAddressInputLayout = findViewById(R.id.locationAddressInputLayout)
        kapanewonEditText = findViewById(R.id.kapanewonEditText)
        kapanewonInputLayout = findViewById(R.id.kapanewonInputLayout)
        kelurahanEditText = findViewById(R.id.kelurahanEditText)
        kelurahanInputLayout = findViewById(R.id.kelurahanInputLayout)
        padukuhanEditText = findViewById(R.id.padukuhanEditText)
        padukuhanInputLayout = findViewById(R.id.padukuhanInputLayout)
        mapView = findViewById(R.id.mapView)

        // Form Footer
        agreementCheckBox = findViewById(R.id.agreementCheckBox)
        signatureEditText = findViewById(R.id.signatureEditText)
        signatureInputLayout = findViewById(R.id.signatureInputLayout)
        registrationDateEditText = findViewById(R.id.registrationDateEditText)
        registrationDateInputLayout = findViewById(R.id.registrationDateInputLayout)
        saveButton = findViewById(R.id.saveButton)
    }

    /**
     * One Calendar instance is shared by the listener and the click handler, so reopening the
     * picker starts on the date chosen last. The field is prefilled with today's date.
     */
    private fun setupDatePicker() {
        val calendar = Calendar.getInstance()
        // Locale.US keeps the digits ASCII whatever the device language. The text is sent as the
        // registration date.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)

        registrationDateEditText.setText(dateFormat.format(calendar.time))

        // The picker's month is zero-based, as Calendar's is, so it is stored unchanged. For
        // example, month 2 with day 15 in 2024 formats as 15/03/2024.
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            registrationDateEditText.setText(dateFormat.format(calendar.time))
        }

        registrationDateEditText.setOnClickListener {
            DatePickerDialog(
                this,
                dateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    /**
     * One button gets the device location through the permission chain. The other opens the map
     * picker, whose result comes back in onActivityResult.
     */
    private fun setupLocationButtons() {
        getCurrentLocationButton.setOnClickListener {
            requestLocationPermissions()
        }

        selectLocationButton.setOnClickListener {
            val intent = Intent(this, LocationPickerActivity::class.java)

            // The picker gets a starting point only when both coordinates are non-zero. Before any
            // location is set (0.0, 0.0), it opens with no extras.
            if (latitude != 0.0 && longitude != 0.0) {
                intent.putExtra("extra_latitude", latitude)
                intent.putExtra("extra_longitude", longitude)
            }

            startActivityForResult(intent, mapPickerRequestCode)
        }
    }

    /**
     * Only the first proof option shows the follow-up type question. Any other choice hides both
     * the label and the group.
     */
    private fun setupOwnershipProofRadioGroup() {
        rtlhOwnershipProofRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val label = findViewById<TextView>(R.id.rtlhOwnershipProofTypeLabel)
            if (checkedId == R.id.rtlhOwnershipProof1) {
                label.visibility = View.VISIBLE
                rtlhOwnershipProofTypeRadioGroup.visibility = View.VISIBLE
            } else {
                label.visibility = View.GONE
                rtlhOwnershipProofTypeRadioGroup.visibility = View.GONE
            }
        }
    }

    /**
     * getMapAsync returns the map later through onMapReady. Until then, showLocationOnMap does
     * nothing because googleMap is null.
     */
    private fun initializeMapView(savedInstanceState: Bundle?) {
        val mapViewBundle = savedInstanceState?.getBundle(MAP_VIEW_BUNDLE_KEY)
        mapView.onCreate(mapViewBundle)
        mapView.getMapAsync(this)
    }

    /**
     * The text-field checks run in turn and only set a flag, so every invalid field shows its
     * error at once. The gender, question, photo and agreement checks instead return false at the
     * first gap, after the text errors have already been set.
     */
    private fun validateForm(): Boolean {
        var isFormValid = true

        if (nameEditText.text.isNullOrBlank()) { nameInputLayout.error = "Wajib diisi"; isFormValid = false } else nameInputLayout.error = null
        // Only the length is checked. A 16-character entry passes, and a 15-character one shows
        // the error.
        if (nikEditText.text.isNullOrBlank() || nikEditText.text!!.length != 16) { nikInputLayout.error = "NIK harus 16 digit"; isFormValid = false } else nikInputLayout.error = null
        if (nokkEditText.text.isNullOrBlank() || nokkEditText.text!!.length != 16) { nokkInputLayout.error = "No. KK harus 16 digit"; isFormValid = false } else nokkInputLayout.error = null
        if (birthplaceEditText.text.isNullOrBlank()) { birthplaceInputLayout.error = "Tempat lahir wajib diisi"; isFormValid = false } else birthplaceInputLayout.error = null
        if (phoneEditText.text.isNullOrBlank()) { phoneInputLayout.error = "No. HP wajib diisi"; isFormValid = false } else phoneInputLayout.error = null
        if (emailEditText.text.isNullOrBlank() || !Patterns.EMAIL_ADDRESS.matcher(emailEditText.text.toString()).matches()) { emailInputLayout.error = "Email tidak valid"; isFormValid = false } else emailInputLayout.error = null

        if (signatureEditText.text.isNullOrBlank()) { signatureInputLayout.error = "Nama terang wajib diisi"; isFormValid = false } else signatureInputLayout.error = null

        // An unchecked RadioGroup reports -1, which is also how the question loop below detects a
        // missing answer.
        if (genderRadioGroup.checkedRadioButtonId == -1) { Toast.makeText(this, "Pilih jenis kelamin", Toast.LENGTH_SHORT).show(); return false }

        // The 21 required groups are listed here. rtlhOwnershipProofTypeRadioGroup is left out
        // because it is shown only for the first proof option.
        val requiredRadioGroups = arrayOf(rtlhDomicileStatusRadioGroup, rtlhDependentsCountRadioGroup, rtlhEmploymentStatusRadioGroup, rtlhMonthlyIncomeRadioGroup, rtlhMonthlyExpensesRadioGroup, rtlhVehicleOwnershipRadioGroup, rtlhHousingOwnershipStatusRadioGroup, rtlhOwnershipProofRadioGroup, rtlhHouseSizeRadioGroup, rtlhFloorTypeRadioGroup, rtlhRoofTypeRadioGroup, rtlhWallTypeRadioGroup, rtlhVentilationRadioGroup, rtlhDrinkingWaterSourceRadioGroup, rtlhLightingSourceRadioGroup, rtlhCookingFuelRadioGroup, rtlhToiletFacilityRadioGroup, rtlhPenyakitKronisRadioGroup, rtlhPendidikanRadioGroup, rtlhBPJSRadioGroup, rtlhBantuanPemerintahRadioGroup)
        for (group in requiredRadioGroups) {
            if (group.checkedRadioButtonId == -1) { Toast.makeText(this, "Harap lengkapi semua pertanyaan kondisi rumah", Toast.LENGTH_SHORT).show(); return false }
        }

        // Validate required photos (all 10 are required)
        if (lantaiPhotoUri == null || atapPhotoUri == null || dindingPhotoUri == null || sanitasiPhotoUri == null ||
            sumberairPhotoUri == null || ruangkeluargaPhotoUri == null || ruangkamarPhotoUri == null ||
            ruangmandiPhotoUri == null || ruangdapurPhotoUri == null || terasPhotoUri == null) {
            // One toast covers any missing photo. It does not say which category is empty.
            Toast.makeText(this, "Harap unggah semua 10 foto kondisi rumah", Toast.LENGTH_SHORT).show(); return false
        }

        // The agreement box is checked last, so its toast appears only after everything else has
        // been answered.
        if (!agreementCheckBox.isChecked) { Toast.makeText(this, "Anda harus menyetujui pernyataan kebenaran data", Toast.LENGTH_SHORT).show(); return false }

        // At this point only the text-field checks can still make the result false.
        return isFormValid
    }

    /**
     * Copies every view value into formData, scores the answers, computes the total and saves it
     * locally. This happens before any network call, so a failed submission keeps the entered
     * data.
     */
    private fun saveFormData() {
        formData.name = nameEditText.text.toString()
        formData.nik = nikEditText.text.toString()
        formData.birthplace = birthplaceEditText.text.toString()
        formData.nokk = nokkEditText.text.toString()
        // The phone number is trimmed here. The other text fields are stored as typed.
        formData.phone = phoneEditText.text.toString().trim()
        formData.email = emailEditText.text.toString()
        // Any checked button other than maleRadioButton maps to "Perempuan". validateForm has
        // already made sure one is checked.
        formData.gender = if (genderRadioGroup.checkedRadioButtonId == R.id.maleRadioButton) "Laki-laki" else "Perempuan"

        formData.latitude = latitude
        formData.longitude = longitude
        formData.locationAddress = locationAddressEditText.text.toString()
        formData.locationKapanewon = kapanewonEditText.text.toString()
        formData.locationKelurahan = kelurahanEditText.text.toString()
        formData.locationPadukuhan = padukuhanEditText.text.toString()
        // kabupaten comes from the field set by the geocoder or by saved state, not from a view.
        formData.locationKabupaten = kabupaten

        // Each score is the mapped value of the checked button, or 0 when nothing is checked.
        formData.rtlhDomicileStatus = getScoreValueFromRadioGroup(rtlhDomicileStatusRadioGroup)
        formData.rtlhDependentsCount = getScoreValueFromRadioGroup(rtlhDependentsCountRadioGroup)
        formData.rtlhEmploymentStatus = getScoreValueFromRadioGroup(rtlhEmploymentStatusRadioGroup)
        formData.rtlhMonthlyIncome = getScoreValueFromRadioGroup(rtlhMonthlyIncomeRadioGroup)
        formData.rtlhMonthlyExpenses = getScoreValueFromRadioGroup(rtlhMonthlyExpensesRadioGroup)
        formData.rtlhVehicleOwnership = getScoreValueFromRadioGroup(rtlhVehicleOwnershipRadioGroup)
        formData.rtlhHousingOwnershipStatus = getScoreValueFromRadioGroup(rtlhHousingOwnershipStatusRadioGroup)
        formData.rtlhOwnershipProof = getScoreValueFromRadioGroup(rtlhOwnershipProofRadioGroup)
        formData.rtlhOwnershipProofType = getScoreValueFromRadioGroup(rtlhOwnershipProofTypeRadioGroup)
        formData.rtlhHouseSize = getScoreValueFromRadioGroup(rtlhHouseSizeRadioGroup)
        formData.rtlhFloorType = getScoreValueFromRadioGroup(rtlhFloorTypeRadioGroup)
        formData.rtlhRoofType = getScoreValueFromRadioGroup(rtlhRoofTypeRadioGroup)
        formData.rtlhWallType = getScoreValueFromRadioGroup(rtlhWallTypeRadioGroup)
        formData.rtlhVentilation = getScoreValueFromRadioGroup(rtlhVentilationRadioGroup)
        formData.rtlhDrinkingWaterSource = getScoreValueFromRadioGroup(rtlhDrinkingWaterSourceRadioGroup)
        formData.rtlhLightingSource = getScoreValueFromRadioGroup(rtlhLightingSourceRadioGroup)
        formData.rtlhCookingFuel = getScoreValueFromRadioGroup(rtlhCookingFuelRadioGroup)
        formData.rtlhToiletFacility = getScoreValueFromRadioGroup(rtlhToiletFacilityRadioGroup)
        formData.rtlhPenyakitKronis = getScoreValueFromRadioGroup(rtlhPenyakitKronisRadioGroup)
        formData.rtlhPendidikan = getScoreValueFromRadioGroup(rtlhPendidikanRadioGroup)
        formData.rtlhBPJS = getScoreValueFromRadioGroup(rtlhBPJSRadioGroup)
        formData.rtlhBantuanPemerintah = getScoreValueFromRadioGroup(rtlhBantuanPemerintahRadioGroup)

        // The total is computed only after all score fields above are set, since it is derived
        // from formData.
        formData.totalScore = FormData.calculateRTLHScore(formData)

        FormData.save(this, formData)
        Toast.makeText(this, "Data berhasil disimpan lokal", Toast.LENGTH_SHORT).show()
        // Clears the unsaved flag so that back navigation no longer asks for confirmation.
        formChanged = false
    }

    /**
     * Maps the checked button of a known group to its score. Some groups score in order and some
     * in reverse, so the number comes from the table, not from the button's position. An unchecked
     * or unknown group gives 0.
     */
    private fun getScoreValueFromRadioGroup(radioGroup: RadioGroup): Int {
        val selectedId = radioGroup.checkedRadioButtonId
        if (selectedId == -1) return 0 // Return 0 if nothing is selected

        // The branch is chosen by comparing the passed group with each field. A group not listed
        // here falls to else and always scores 0.
        return when (radioGroup) {
            rtlhDomicileStatusRadioGroup -> when (selectedId) { R.id.rtlhDomicileStatus1 -> 1; R.id.rtlhDomicileStatus2 -> 2; R.id.rtlhDomicileStatus3 -> 3; R.id.rtlhDomicileStatus4 -> 4; R.id.rtlhDomicileStatus5 -> 5; else -> 0 }
            rtlhDependentsCountRadioGroup -> when (selectedId) { R.id.rtlhDependentsCount1 -> 1; R.id.rtlhDependentsCount2 -> 2; R.id.rtlhDependentsCount3 -> 3; R.id.rtlhDependentsCount4 -> 4; R.id.rtlhDependentsCount5 -> 5; else -> 0 }
            rtlhEmploymentStatusRadioGroup -> when (selectedId) { R.id.rtlhEmploymentStatus1 -> 1; R.id.rtlhEmploymentStatus2 -> 2; R.id.rtlhEmploymentStatus3 -> 3; else -> 0 }
            // Income and expenses run in reverse. For example, rtlhMonthlyIncome1 scores 5 and
            // rtlhMonthlyIncome5 scores 1.
            rtlhMonthlyIncomeRadioGroup -> when (selectedId) { R.id.rtlhMonthlyIncome1 -> 5; R.id.rtlhMonthlyIncome2 -> 4; R.id.rtlhMonthlyIncome3 -> 3; R.id.rtlhMonthlyIncome4 -> 2; R.id.rtlhMonthlyIncome5 -> 1; else -> 0 }
            rtlhMonthlyExpensesRadioGroup -> when (selectedId) { R.id.rtlhMonthlyExpenses1 -> 5; R.id.rtlhMonthlyExpenses2 -> 4; R.id.rtlhMonthlyExpenses3 -> 3; R.id.rtlhMonthlyExpenses4 -> 2; R.id.rtlhMonthlyExpenses5 -> 1; else -> 0 }
            rtlhVehicleOwnershipRadioGroup -> when (selectedId) { R.id.rtlhVehicleOwnership1 -> 1; R.id.rtlhVehicleOwnership2 -> 2; R.id.rtlhVehicleOwnership3 -> 3; else -> 0 }
            rtlhHousingOwnershipStatusRadioGroup -> when (selectedId) { R.id.rtlhHousingOwnershipStatus1 -> 1; R.id.rtlhHousingOwnershipStatus2 -> 2; R.id.rtlhHousingOwnershipStatus3 -> 3; else -> 0 }
            // The second proof option scores 0, the same as leaving the question unanswered.
            rtlhOwnershipProofRadioGroup -> when (selectedId) { R.id.rtlhOwnershipProof1 -> 1; R.id.rtlhOwnershipProof2 -> 0; else -> 0 }
            rtlhOwnershipProofTypeRadioGroup -> when (selectedId) { R.id.rtlhOwnershipProofType1 -> 1; R.id.rtlhOwnershipProofType2 -> 2; R.id.rtlhOwnershipProofType3 -> 3; R.id.rtlhOwnershipProofType4 -> 4; else -> 0 }
            rtlhHouseSizeRadioGroup -> when (selectedId) { R.id.rtlhHouseSize1 -> 1; R.id.rtlhHouseSize2 -> 2; R.id.rtlhHouseSize3 -> 3; else -> 0 }
            rtlhFloorTypeRadioGroup -> when (selectedId) { R.id.rtlhFloorType1 -> 1; R.id.rtlhFloorType2 -> 2; R.id.rtlhFloorType3 -> 3; R.id.rtlhFloorType4 -> 4; else -> 0 }
            rtlhRoofTypeRadioGroup -> when (selectedId) { R.id.rtlhRoofType1 -> 1; R.id.rtlhRoofType2 -> 2; R.id.rtlhRoofType3 -> 3; R.id.rtlhRoofType4 -> 4; else -> 0 }
            // The wall type does not follow button order. rtlhWallType1 scores 5, and types 2 to 4
            // score 1 to 3.
            rtlhWallTypeRadioGroup -> when (selectedId) { R.id.rtlhWallType1 -> 5; R.id.rtlhWallType2 -> 1; R.id.rtlhWallType3 -> 2; R.id.rtlhWallType4 -> 3; else -> 0 }
            rtlhVentilationRadioGroup -> when (selectedId) { R.id.rtlhVentilation1 -> 1; R.id.rtlhVentilation2 -> 2; R.id.rtlhVentilation3 -> 3; else -> 0 }
            // Drinking water runs from 2 to 5, so no option here scores 1.
            rtlhDrinkingWaterSourceRadioGroup -> when (selectedId) { R.id.rtlhDrinkingWaterSource1 -> 2; R.id.rtlhDrinkingWaterSource2 -> 3; R.id.rtlhDrinkingWaterSource3 -> 4; R.id.rtlhDrinkingWaterSource4 -> 5; else -> 0 }
            rtlhLightingSourceRadioGroup -> when (selectedId) { R.id.rtlhLightingSource1 -> 1; R.id.rtlhLightingSource2 -> 2; R.id.rtlhLightingSource3 -> 3; else -> 0 }
            // Cooking fuel has two options, scoring 1 and 3.
            rtlhCookingFuelRadioGroup -> when(selectedId) { R.id.rtlhCookingFuel1 -> 1; R.id.rtlhCookingFuel2 -> 3; else -> 0 }
            rtlhToiletFacilityRadioGroup -> when(selectedId) { R.id.rtlhToiletFacility1 -> 3; R.id.rtlhToiletFacility2 -> 2; R.id.rtlhToiletFacility3 -> 1; else -> 0 }
            rtlhPenyakitKronisRadioGroup -> when (selectedId) { R.id.rtlhPenyakitKronis1 -> 1; R.id.rtlhPenyakitKronis2 -> 2; R.id.rtlhPenyakitKronis3 -> 3; R.id.rtlhPenyakitKronis4 -> 4; else -> 0 }
            // Education and BPJS both run in reverse. For example, rtlhPendidikan1 scores 4 and
            // rtlhBPJS1 scores 3.
            rtlhPendidikanRadioGroup -> when (selectedId) { R.id.rtlhPendidikan1 -> 4; R.id.rtlhPendidikan2 -> 3; R.id.rtlhPendidikan3 -> 2; R.id.rtlhPendidikan4 -> 1; else -> 0 }
            rtlhBPJSRadioGroup -> when(selectedId) { R.id.rtlhBPJS1 -> 3; R.id.rtlhBPJS2 -> 2; R.id.rtlhBPJS3 -> 1; else -> 0 }
            rtlhBantuanPemerintahRadioGroup -> when (selectedId) { R.id.rtlhBantuanPemerintah1 -> 1; R.id.rtlhBantuanPemerintah2 -> 2; R.id.rtlhBantuanPemerintah3 -> 3; else -> 0 }
            else -> 0
        }
    }

    /**
     * Sends the form and then the photos inside lifecycleScope, so the work is cancelled if the
     * activity is destroyed. It reads formData, so saveFormData must have run first.
     */
    private fun submitFormDataToServer() {
        loadingDialog.show()
        // The date text is read on the main thread before the coroutine starts.
        val registrationDate = registrationDateEditText.text.toString()

        lifecycleScope.launch {
            try {
                val nik = nikEditText.text.toString().trim()
                var pkpData: PkpValidationData? = null

                // A NIK that passed validateForm is never empty after trimming. The check guards
                // direct calls.
                if (nik.isNotEmpty()) {
                    val validationResult = pkpValidationRepository.validateNik(nik)
                    if (validationResult is NetworkResult.Success) {
                        // pkpData stays null when validation fails, returns no data or errors. The
                        // form is still submitted in those cases, and an error is only logged.
                        if (validationResult.data.success && validationResult.data.data != null) {
                            pkpData = validationResult.data.data
                        }
                    } else if (validationResult is NetworkResult.Error) {
                        Log.e("AdminFormRtlhActivity", "PKP Validation error: ${validationResult.message}")
                    }
                }

                // The form type "RTLH" and the optional PKP data are passed to the repository,
                // which builds the request body.
                val formRequest = formRepository.createFormSubmissionRequest(formData, "RTLH", registrationDate, pkpData)
                val result = formRepository.submitFormData(formRequest)

                when (result) {
                    is NetworkResult.Success -> {
                        // The registration id returned by the server is the key under which each
                        // photo upload is filed.
                        val pendaftaranId = result.data.data?.idPendaftaran ?: ""
                        Toast.makeText(this@AdminFormRtlhActivity, "Data utama berhasil dikirim, mengunggah foto...", Toast.LENGTH_SHORT).show()

                        // Map each photo to its endpoint key and upload
                        val photoMappings = mapOf(
                            "lantai" to lantaiPhotoUri,
                            "atap" to atapPhotoUri,
                            "dinding" to dindingPhotoUri,
                            "sanitasi" to sanitasiPhotoUri,
                            "sumberair" to sumberairPhotoUri,
                            "ruangkeluarga" to ruangkeluargaPhotoUri,
                            "ruangkamar" to ruangkamarPhotoUri,
                            "ruangmandi" to ruangmandiPhotoUri,
                            "ruangdapur" to ruangdapurPhotoUri,
                            "teras" to terasPhotoUri
                        )

                        // Turns false at the first failed upload, which stops the loop and keeps
                        // the activity open.
                        var allUploadsSuccessful = true
                        // mapOf keeps insertion order, so uploads run one after another in the
                        // listed order. A failure at "atap" leaves every later category unsent.
                        for ((endpointKey, uri) in photoMappings) {
                            if (uri != null) {
                                // Each URI is copied into the cache directory first, so the
                                // repository receives a plain File.
                                val tempFile = createTempFileFromUri(uri, endpointKey)
                                val uploadResult = formRepository.uploadFotoRTLH(endpointKey, pendaftaranId, tempFile)
                                tempFile.delete() // the copy is sent; the picked photo stays
                                // Only an Error result stops the loop. The dialog shows which
                                // category failed.
                                if (uploadResult is NetworkResult.Error) {
                                    showErrorDialog("Upload Gagal", "Gagal mengunggah foto $endpointKey: ${uploadResult.message}")
                                    allUploadsSuccessful = false
                                    break
                                }
                            }
                        }

                        // The loading dialog closes after the loop on success and on failure
                        // alike. The error dialog, if any, was already shown inside the loop.
                        loadingDialog.dismiss()
                        if (allUploadsSuccessful) {
                            Toast.makeText(this@AdminFormRtlhActivity, "Semua data dan foto berhasil dikirim!", Toast.LENGTH_LONG).show()
                            // Saved draft data is cleared only after every photo has been sent,
                            // and the activity then closes.
                            FormData.clear(this@AdminFormRtlhActivity)
                            finish()
                        }
                    }
                    is NetworkResult.Error -> {
                        // A failed form post uploads no photos, and formData stays saved locally.
                        loadingDialog.dismiss()
                        showErrorDialog("Gagal Mengirim Data", result.message ?: "Terjadi kesalahan jaringan.")
                    }
                    is NetworkResult.Loading -> {}
                }
            } catch (e: Exception) {
                // Any exception thrown in the block, including one from copying a photo, ends
                // here. The dialog is closed and the message is shown.
                loadingDialog.dismiss()
                showErrorDialog("Error Kritis", "Terjadi kesalahan: ${e.message}")
                Log.e("AdminFormRtlhActivity", "Error in submitFormDataToServer", e)
            }
        }
    }

    /**
     * Each button passes its category key. These keys must equal those used in handleFilePicked,
     * updateUploadButton and photoMappings.
     */
    private fun setupPhotoUploadButtons() {
        findViewById<Button>(R.id.btnUploadLantai).setOnClickListener { showPhotoSelectionDialog("lantai") }
        findViewById<Button>(R.id.btnUploadAtap).setOnClickListener { showPhotoSelectionDialog("atap") }
        findViewById<Button>(R.id.btnUploadDinding).setOnClickListener { showPhotoSelectionDialog("dinding") }
        findViewById<Button>(R.id.btnUploadSanitasi).setOnClickListener { showPhotoSelectionDialog("sanitasi") }
        findViewById<Button>(R.id.btnUploadSumberAir).setOnClickListener { showPhotoSelectionDialog("sumberair") }
        findViewById<Button>(R.id.btnUploadRuangKeluarga).setOnClickListener { showPhotoSelectionDialog("ruangkeluarga") }
        findViewById<Button>(R.id.btnUploadRuangKamar).setOnClickListener { showPhotoSelectionDialog("ruangkamar") }
        findViewById<Button>(R.id.btnUploadRuangKamarMandi).setOnClickListener { showPhotoSelectionDialog("ruangmandi") }
        findViewById<Button>(R.id.btnUploadRuangDapur).setOnClickListener { showPhotoSelectionDialog("ruangdapur") }
        findViewById<Button>(R.id.btnUploadTeras).setOnClickListener { showPhotoSelectionDialog("teras") }
    }

    /**
     * The category is recorded before the choice is made, because the camera and gallery callbacks
     * read currentUploadType, not a parameter.
     */
    private fun showPhotoSelectionDialog(type: String) {
        currentUploadType = type
        val options = arrayOf("Ambil Foto", "Pilih dari Galeri")

        AlertDialog.Builder(this)
            .setTitle("Pilih Sumber Foto")
            .setItems(options) { _, which ->
                when (which) {
                    // The item index follows the options array: 0 is the camera and 1 is the
                    // gallery.
                    0 -> takePhotoFromCamera()
                    1 -> selectPhotoFromGallery()
                }
            }
            .show()
    }

    /**
     * Without camera permission, the method asks for it and returns. onRequestPermissionsResult
     * calls it again when permission is granted, relying on currentUploadType still being set.
     */
    private fun takePhotoFromCamera() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE)
            return
        }

        // If the file cannot be created, photoFile is null and the camera is not launched. The
        // user gets no message.
        val photoFile: File? = try { createImageFile() } catch (ex: IOException) { null }
        photoFile?.also {
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            val photoUri = FileProvider.getUriForFile(this, "$packageName.provider", it)
            currentPhotoUri = photoUri
            // The URI is stored before launching because the result callback gets only a Boolean.
            cameraLauncher.launch(photoUri)
        }
    }

    private fun selectPhotoFromGallery() {
        galleryLauncher.launch("image/*")
    }

    /**
     * Creates a uniquely named empty JPEG file in the app's external Pictures directory for the
     * camera to write into.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a random suffix, so two shots in the same second still get different
        // files. For example, RTLH_atap_20240315_101500_123.jpg.
        return File.createTempFile("RTLH_${currentUploadType}_${timeStamp}_", ".jpg", storageDir)
    }

    /**
     * Camera shots get an EXIF date before being stored like a gallery pick. Gallery images skip
     * this step.
     */
    private fun handlePhotoTaken(uri: Uri, type: String) {
        addTimestampToPhoto(uri)
        handleFilePicked(uri, type)
    }

    /**
     * Stores the URI in the field for its category, marks the button and opens a preview. An
     * unknown category changes no field, and updateUploadButton ignores it.
     */
    private fun handleFilePicked(uri: Uri, type: String) {
        when (type) {
            "lantai" -> lantaiPhotoUri = uri
            "atap" -> atapPhotoUri = uri
            "dinding" -> dindingPhotoUri = uri
            "sanitasi" -> sanitasiPhotoUri = uri
            "sumberair" -> sumberairPhotoUri = uri
            "ruangkeluarga" -> ruangkeluargaPhotoUri = uri
            "ruangkamar" -> ruangkamarPhotoUri = uri
            "ruangmandi" -> ruangmandiPhotoUri = uri
            "ruangdapur" -> ruangdapurPhotoUri = uri
            "teras" -> terasPhotoUri = uri
        }
        // The button is always marked as having a photo here. A later pick for the same category
        // replaces the URI.
        updateUploadButton(type, true)
        // The URI is passed as a string together with the category key. The preview activity
        // starts on every pick, including a replacement.
        startActivity(Intent(this, PhotoPreviewActivity::class.java).putExtra("photo_uri", uri.toString()).putExtra("kategori", type))
    }

    /**
     * Finds the button for a category and marks it green with a check mark. An unknown category
     * returns early, and hasPhoto false leaves the button unchanged.
     */
    private fun updateUploadButton(type: String, hasPhoto: Boolean) {
        val buttonId = when (type) {
            "lantai" -> R.id.btnUploadLantai
            "atap" -> R.id.btnUploadAtap
            "dinding" -> R.id.btnUploadDinding
            "sanitasi" -> R.id.btnUploadSanitasi
            "sumberair" -> R.id.btnUploadSumberAir
            "ruangkeluarga" -> R.id.btnUploadRuangKeluarga
            "ruangkamar" -> R.id.btnUploadRuangKamar
            "ruangmandi" -> R.id.btnUploadRuangKamarMandi
            "ruangdapur" -> R.id.btnUploadRuangDapur
            "teras" -> R.id.btnUploadTeras
            else -> return
        }

        val button = findViewById<Button>(buttonId)
        if (hasPhoto) {
            button.text = "✓ Foto Terunggah"
            button.setBackgroundColor(ContextCompat.getColor(this, R.color.success_green))
        }
    }

    /**
     * Writes the current time into the photo's EXIF DateTime tag. Any failure is only logged, and
     * the photo is still used.
     */
    private fun addTimestampToPhoto(uri: Uri) {
        try {
            // A read-write descriptor is needed because saveAttributes rewrites the file in place.
            // use closes it afterwards.
            contentResolver.openFileDescriptor(uri, "rw")?.use {
                val exif = ExifInterface(it.fileDescriptor)
                val dateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())
                // EXIF stores dates as "yyyy:MM:dd HH:mm:ss", with colons in the date part as
                // well.
                exif.setAttribute(ExifInterface.TAG_DATETIME, dateFormat.format(Date()))
                exif.saveAttributes()
            }
        } catch (e: Exception) {
            Log.e("AdminFormRtlhActivity", "Failed to add timestamp", e)
        }
    }

    /**
     * Copies the content at a URI into a cache file named after the category and the current time.
     * The caller deletes the file after uploading it.
     */
    private fun createTempFileFromUri(uri: Uri, baseName: String): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val map = MimeTypeMap.getSingleton()
        // The extension comes from the resolver's MIME type. For image/png this gives "png".
        val extension = map.getExtensionFromMimeType(contentResolver.getType(uri))
        // When the type is unknown, the extension falls back to jpg. For example,
        // "teras_20240315_101500.jpg".
        val fileName = "${baseName}_$timeStamp.${extension ?: "jpg"}"

        // The file sits in the app's private cache directory and needs no storage permission.
        val tempFile = File(cacheDir, fileName)
        contentResolver.openInputStream(uri)?.use { input ->
            tempFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        return tempFile
    }

    /**
     * Shows a single error dialog, replacing any open one. It is skipped when the activity is
     * finishing or destroyed, since the coroutine can return after the user has left.
     */
    private fun showErrorDialog(title: String, message: String) {
        if (!isFinishing && !isDestroyed) {
            currentDialog?.dismiss()
            currentDialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /**
     * Checks that location services are on before asking for permission. The settings screen's
     * result re-enters this method from onActivityResult.
     */
    private fun requestLocationPermissions() {
        if (!isLocationEnabled()) { showLocationServicesDialog(); return }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both fine and coarse location are requested. onRequestPermissionsResult then checks
            // only the first grant result, which is for fine location.
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION), locationPermissionCode)
        } else { getCurrentLocation() }
    }

    /**
     * The permission is checked again inside, which satisfies the annotation's assumption at run
     * time.
     */
    @SuppressLint("MissingPermission")
    private fun getCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // lastLocation can be null, for example when no fix has been cached yet. In that case
            // nothing is updated and the user is not told.
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                location?.let {
                    updateLocationUi(it.latitude, it.longitude)
                    getAddressFromLocation(it)
                }
            }
        }
    }

    /**
     * Reverse-geocodes one result and fills the full address and the region fields. If nothing is
     * found, all fields keep their previous values.
     */
    private fun getAddressFromLocation(location: Location) {
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            if (!addresses.isNullOrEmpty()) {
                val address = addresses[0]
                // All address lines are joined with commas. For example, two lines become "Jl. X,
                // Desa Y".
                val fullAddress = (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) }
                locationAddressEditText.setText(fullAddress)
                // The kabupaten prefers subAdminArea, then locality, then adminArea. It becomes
                // "Unknown" only when all three are null.
                kabupaten = address.subAdminArea ?: address.locality ?: address.adminArea ?: "Unknown"
                kapanewon = address.locality ?: ""
                kelurahan = address.subLocality ?: ""
                padukuhan = address.featureName ?: ""
                kapanewonEditText.setText(kapanewon)
                kelurahanEditText.setText(kelurahan)
                padukuhanEditText.setText(padukuhan)
            }
        } catch (e: IOException) {
            // A geocoder failure is shown in the address field itself, and the region fields are
            // left unchanged.
            locationAddressEditText.setText("Error geocoder: ${e.message}")
        }
    }

    /**
     * Does nothing until onMapReady has stored the map.
     */
    private fun showLocationOnMap(lat: Double, lng: Double) {
        googleMap?.let {
            val location = LatLng(lat, lng)
            // Clearing the map first keeps a single marker on it.
            it.clear()
            it.addMarker(MarkerOptions().position(location).title("Lokasi Terpilih"))
            // Zoom level 15 is used for the selected point.
            it.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))
        }
    }

    /**
     * The single path that records new coordinates: it stores them, shows them, moves the map and
     * marks the form as changed.
     */
    private fun updateLocationUi(lat: Double, lng: Double) {
        latitude = lat
        longitude = lng
        // Locale.US forces a dot as the decimal separator. For example, -7.7956 displays as
        // "-7.795600".
        latitudeEditText.setText(String.format(Locale.US, "%.6f", lat))
        longitudeEditText.setText(String.format(Locale.US, "%.6f", lng))
        showLocationOnMap(lat, lng)
        formChanged = true
    }

    /**
     * Location counts as enabled when either the GPS provider or the network provider is on.
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The settings screen is opened for a result, so that returning from it with location on
     * resumes the request.
     */
    private fun showLocationServicesDialog() {
        AlertDialog.Builder(this)
            .setTitle("Lokasi Tidak Aktif")
            .setMessage("Layanan lokasi dinonaktifkan. Silakan aktifkan untuk menggunakan fitur ini.")
            .setPositiveButton("Pengaturan") { _, _ -> startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS_REQUEST_CODE) }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * The map is stored for later marker updates, and zoom controls are turned on.
     */
    override fun onMapReady(map: GoogleMap) { googleMap = map; map.uiSettings?.isZoomControlsEnabled = true }
    /**
     * Each lifecycle override calls the superclass and then the matching MapView method, as
     * MapView requires.
     */
    override fun onResume() { super.onResume(); mapView.onResume() }
    override fun onStart() { super.onStart(); mapView.onStart() }
    override fun onStop() { super.onStop(); mapView.onStop() }
    override fun onPause() { super.onPause(); mapView.onPause() }
    override fun onDestroy() { super.onDestroy(); mapView.onDestroy() }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }
    /**
     * MapView needs its own bundle: an existing one under the key is reused, otherwise a new one
     * is created and attached before the map writes into it. The chosen coordinates and kabupaten
     * are saved beside it for onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); var mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY); if (mapViewBundle == null) { mapViewBundle = Bundle(); outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle) }; mapView.onSaveInstanceState(mapViewBundle); outState.putDouble("latitude", latitude); outState.putDouble("longitude", longitude); outState.putString("kabupaten", kabupaten) }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it gets the same unsaved-changes
     * prompt.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Asks for confirmation only when formChanged is set. Otherwise it leaves normally.
     */
    override fun onBackPressed() {
        if (formChanged) {
            AlertDialog.Builder(this)
                .setTitle("Keluar dari Form?")
                .setMessage("Perubahan yang Anda buat belum disimpan. Apakah Anda yakin ingin keluar?")
                .setPositiveButton("Ya, Keluar") { _, _ -> finish() }
                .setNegativeButton("Tidak", null)
                .show()
        } else super.onBackPressed()
    }

    /**
     * Handles the map picker's result and the return from location settings. A cancelled picker or
     * missing data leaves the location unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == mapPickerRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            val lat = data.getDoubleExtra("extra_latitude", 0.0)
            val lon = data.getDoubleExtra("extra_longitude", 0.0)
            val addr = data.getStringExtra("extra_address") ?: ""
            // Missing coordinate extras default to 0.0.
            updateLocationUi(lat, lon)
            // Geocoding the picked point fills the region fields, but it also overwrites the
            // address text.
            getAddressFromLocation(Location("picker").apply { latitude = lat; longitude = lon }) // the region fields of the picked point
            // The picker's own address is written last so that it wins over the geocoder's. When
            // the extra is missing, the field is set to empty.
            locationAddressEditText.setText(addr)
        } else if (requestCode == LOCATION_SETTINGS_REQUEST_CODE && isLocationEnabled()) requestLocationPermissions()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the first grant result is checked. An empty array, which can happen when the
            // prompt is interrupted, counts as denied.
            locationPermissionCode -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) getCurrentLocation() else Toast.makeText(this, "Izin lokasi ditolak", Toast.LENGTH_SHORT).show()
            CAMERA_PERMISSION_CODE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) takePhotoFromCamera() else Toast.makeText(this, "Izin kamera ditolak", Toast.LENGTH_SHORT).show()
        }
    }

    private fun populateFormWithData() {}
    private fun setupFormChangeListeners() {}
}

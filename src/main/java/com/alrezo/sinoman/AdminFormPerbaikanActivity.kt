/*
 * Collects a house-repair report in one screen and sends it to the server. The report covers owner
 * details, a land or building location, repair details and building details. The location comes
 * from the device's last known fix or from LocationPickerActivity; either way the coordinates are
 * stored in the latitude and longitude fields and written into read-only text boxes, and reverse
 * geocoding fills the district fields. The map preview, permission prompts and location-settings
 * prompts all feed that same state. On submit, validateForm checks every field, then
 * collectFormData turns the text boxes and radio groups into a PerbaikanFormData. submitForm sends
 * that through FormRepository in lifecycleScope behind a full-screen loading dialog. The embedded
 * MapView only works because every lifecycle callback is forwarded to it.
 */
package com.alrezo.sinoman

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alrezo.sinoman.api.repository.FormRepository
import com.alrezo.sinoman.utils.NetworkResult
import java.io.IOException
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class AdminFormPerbaikanActivity : AppCompatActivity() {

    // Repository
    private lateinit var formRepository: FormRepository

    // View components
    private lateinit var backButton: ImageView
    /**
     * Disabled while a submission is in flight and enabled again on each outcome of the repository
     * call except Loading, which keeps a double tap from sending the form twice.
     */
    private lateinit var submitButton: Button

    // Data diri pemilik
    private lateinit var nameInputLayout: TextInputLayout
    private lateinit var nameEditText: TextInputEditText
    private lateinit var nikInputLayout: TextInputLayout
    private lateinit var nikEditText: TextInputEditText
    private lateinit var birthplaceInputLayout: TextInputLayout
    private lateinit var birthplaceEditText: TextInputEditText
    private lateinit var genderRadioGroup: RadioGroup
    private lateinit var maleRadioButton: RadioButton
    private lateinit var femaleRadioButton: RadioButton
    private lateinit var phoneEditText: TextInputEditText
    private lateinit var phoneInputLayout: TextInputLayout

    // Location fields
    private lateinit var latitudeInputLayout: TextInputLayout
    private lateinit var latitudeEditText: TextInputEditText
    private lateinit var longitudeInputLayout: TextInputLayout
    private lateinit var longitudeEditText: TextInputEditText
    private lateinit var locationAddressInputLayout: TextInputLayout
    private lateinit var locationAddressEditText: TextInputEditText
    private lateinit var kabupatenLayout: TextInputLayout
    private lateinit var kabupatenEditText: TextInputEditText
    private lateinit var kapanewonInputLayout: TextInputLayout
    private lateinit var kapanewonEditText: TextInputEditText
    private lateinit var kelurahanInputLayout: TextInputLayout
    private lateinit var kelurahanEditText: TextInputEditText
    private lateinit var padukuhanInputLayout: TextInputLayout
    private lateinit var padukuhanEditText: TextInputEditText
    private lateinit var pilihLokasiButton: Button
    private lateinit var getCurrentLocationButton: Button
    private lateinit var locationPreviewContainer: View
    private lateinit var locationPreviewPlaceholder: TextView

    // Keterangan perbaikan
    private lateinit var tahunPerbaikanEditText: TextInputEditText
    private lateinit var bagianDiperbaikiEditText: TextInputEditText
    private lateinit var biayaPerbaikanEditText: TextInputEditText
    private lateinit var sumberDanaEditText: TextInputEditText

    // Data bangunan
    private lateinit var biayaPembangunanEditText: TextInputEditText
    private lateinit var luasTanahEditText: TextInputEditText
    private lateinit var luasBangunanEditText: TextInputEditText
    private lateinit var jenisAtapRadioGroup: RadioGroup
    private lateinit var jenisDindingRadioGroup: RadioGroup
    private lateinit var jenisLantaiRadioGroup: RadioGroup

    // Map view
    private lateinit var mapView: MapView
    /**
     * Stays null until the getMapAsync callback runs, so showLocationOnMap does nothing if a
     * location arrives before the map is ready.
     */
    private var googleMap: GoogleMap? = null
    /**
     * The same key is read in initializeMapView and written in onSaveInstanceState, so the
     * MapView's own state sits in a nested bundle under it.
     */
    private val MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey"

    // Location
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Each result is routed by request code, to either onActivityResult or
     * onRequestPermissionsResult, so these values and LOCATION_PICKER_REQUEST_CODE must stay
     * distinct from one another.
     */
    private val LOCATION_SETTINGS_REQUEST_CODE = 2002
    private val locationPermissionCode = 2000
    private val mapPickerRequestCode = 2001
    /**
     * A value of 0.0 in either coordinate means no location has been chosen yet. The map-ready
     * callback, the pilihLokasiButton listener and validateForm all test for this, so a point
     * exactly on the equator or prime meridian counts as unset.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * These hold the last reverse-geocoded district names. The submitted values come from the
     * matching text boxes, not from these fields.
     */
    private var kabupaten = ""
    private var kapanewon = ""
    private var kelurahan = ""
    private var padukuhan = ""

    // Loading dialog
    private lateinit var loadingDialog: Dialog

    // Number formatter for currencies
    private val currencyFormatter = NumberFormat.getCurrencyInstance(Locale("id", "ID"))

    /**
     * LOCATION_PICKER_REQUEST_CODE is used only by openLocationPicker; onActivityResult has
     * branches just for mapPickerRequestCode and LOCATION_SETTINGS_REQUEST_CODE.
     */
    companion object {
        private const val LOCATION_PICKER_REQUEST_CODE = 1001
    }

    /**
     * initializeViews must run first, because setupListeners, setupCurrencyFormatting and
     * setupLocationButtons all touch lateinit views, and reading one before assignment throws
     * UninitializedPropertyAccessException. setupLocationButtons runs after setupListeners, and a
     * view keeps only one click listener, so the pilihLokasiButton listener set there replaces the
     * one that calls openLocationPicker.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_form_perbaikan)

        // Initialize views
        initializeViews()

        // Setup listeners
        setupListeners()

        // Setup currency formatting
        setupCurrencyFormatting()

        // Initialize repository
        formRepository = FormRepository(this)

        // Initialize loading dialog
        loadingDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // The dialog is full screen and cannot be cancelled, so the user cannot interact with the
        // form while submitForm waits for the repository.
        loadingDialog.setContentView(R.layout.dialog_loading)
        loadingDialog.setCancelable(false)

        // The transparent background together with MATCH_PARENT sizing lets the dialog_loading
        // layout draw over the whole screen without the default dialog frame.
        loadingDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        loadingDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Initialize mapview
        initializeMapView(savedInstanceState)
        // getDouble returns 0.0 when a key is absent, so a missing value restores the unset state.
        // The map-ready callback reads these fields, so a restored marker appears only if they are
        // set before that callback runs.
        savedInstanceState?.run { latitude = getDouble("latitude"); longitude = getDouble("longitude") }

        // Initialize location client
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Setup location buttons
        setupLocationButtons()
    }

    /**
     * Binds every view used by the other methods. An id missing from activity_admin_form_perbaikan
     * would leave a null in a non-null lateinit field and fail on first use.
     */
    private fun initializeViews() {
        // Personal data
        nameInputLayout = findViewById(R.id.nameInputLayout)
        nameEditText = findViewById(R.id.nameEditText)
        nikInputLayout = findViewById(R.id.nikInputLayout)
        nikEditText = findViewById(R.id.nikEditText)
        birthplaceInputLayout = findViewById(R.id.birthplaceInputLayout)
        birthplaceEditText = findViewById(R.id.birthplaceEditText)
        genderRadioGroup = findViewById(R.id.genderRadioGroup)
        maleRadioButton = findViewById(R.id.maleRadioButton)
        femaleRadioButton = findViewById(R.id.femaleRadioButton)
        phoneEditText = findViewById(R.id.phoneEditText)
        phoneInputLayout = findViewById(R.id.phoneInputLayout)

        // Location fields
        latitudeInputLayout = findViewById(R.id.latitudeInputLayout)
        latitudeEditText = findViewById(R.id.latitudeEditText)
        longitudeInputLayout = findViewById(R.id.longitudeInputLayout)
        longitudeEditText = findViewById(R.id.longitudeEditText)
        locationAddressInputLayout = findViewById(R.id.locationAddressInputLayout)
        locationAddressEditText = findViewById(R.id.locationAddressEditText)
        kabupatenLayout = findViewById(R.id.kabupatenLayout)
        kabupatenEditText = findViewById(R.id.kabupatenEditText)
        kapanewonInputLayout = findViewById(R.id.kapanewonInputLayout)
        kapanewonEditText = findViewById(R.id.kapanewonEditText)
        kelurahanInputLayout = findViewById(R.id.kelurahanInputLayout)
        kelurahanEditText = findViewById(R.id.kelurahanEditText)
        padukuhanInputLayout = findViewById(R.id.padukuhanInputLayout)
        padukuhanEditText = findViewById(R.id.padukuhanEditText)
        pilihLokasiButton = findViewById(R.id.pilihLokasiButton)
        getCurrentLocationButton = findViewById(R.id.getCurrentLocationButton)
        locationPreviewContainer = findViewById(R.id.locationPreviewContainer)
        locationPreviewPlaceholder = findViewById(R.id.locationPreviewPlaceholder)

        // Keterangan perbaikan
        tahunPerbaikanEditText = findViewById(R.id.tahunPerbaikanEditText)
        bagianDiperbaikiEditText = findViewById(R.id.bagianDiperbaikiEditText)
        biayaPerbaikanEditText = findViewById(R.id.biayaPerbaikanEditText)
        sumberDanaEditText = findViewById(R.id.sumberDanaEditText)

        // Data bangunan
        biayaPembangunanEditText = findViewById(R.id.biayaPembangunanEditText)
        luasTanahEditText = findViewById(R.id.luasTanahEditText)
        luasBangunanEditText = findViewById(R.id.luasBangunanEditText)
        jenisAtapRadioGroup = findViewById(R.id.jenisAtapRadioGroup)
        jenisDindingRadioGroup = findViewById(R.id.jenisDindingRadioGroup)
        jenisLantaiRadioGroup = findViewById(R.id.jenisLantaiRadioGroup)

        // Buttons
        submitButton = findViewById(R.id.submitButton)
        backButton = findViewById(R.id.backButton)
    }

    /**
     * Hands the MapView its own nested saved bundle and then waits for the GoogleMap
     * asynchronously; all marker drawing depends on googleMap being set in that callback.
     */
    private fun initializeMapView(savedInstanceState: Bundle?) {
        mapView = findViewById(R.id.mapView)
        // Stays null on a fresh start, which tells MapView.onCreate that there is no previous
        // state to restore.
        var mapViewBundle: Bundle? = null

        // Check for a bundle to restore the map state
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY)
        }

        // Initialize the MapView
        mapView.onCreate(mapViewBundle)
        mapView.getMapAsync { map ->
            googleMap = map
            googleMap?.uiSettings?.isZoomControlsEnabled = true
            googleMap?.uiSettings?.isCompassEnabled = true

            // If coordinates are already set, show the marker
            if (latitude != 0.0 && longitude != 0.0) {
                // Redraws a marker for coordinates that were set before the map became ready, such
                // as ones restored from saved state.
                showLocationOnMap(latitude, longitude)
            }
        }
    }

    /**
     * Returns true if either the GPS or the network provider is on, so a device with only network
     * location still counts as enabled.
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Non-cancellable so the user has to choose. The settings screen is opened with
     * LOCATION_SETTINGS_REQUEST_CODE, so onActivityResult checks the providers again on return and
     * continues into requestLocationPermissions.
     */
    private fun showLocationServicesDialog() {
        AlertDialog.Builder(this)
            .setTitle("Lokasi Tidak Aktif")
            .setMessage("Layanan lokasi dinonaktifkan. Silakan aktifkan untuk menggunakan fitur ini.")
            .setPositiveButton("Pengaturan") { _, _ ->
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    LOCATION_SETTINGS_REQUEST_CODE
                )
            }
            .setNegativeButton("Batal") { dialog, _ ->
                dialog.dismiss()
                Toast.makeText(this, "Fitur ini memerlukan akses lokasi", Toast.LENGTH_SHORT).show()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * The current-location path runs in this order: services enabled, then permissions, then
     * getCurrentLocation. The picker path sends any existing coordinates so LocationPickerActivity
     * can start at them.
     */
    private fun setupLocationButtons() {
        getCurrentLocationButton.setOnClickListener {
            requestLocationPermissions()
        }

        pilihLokasiButton.setOnClickListener {
            // Open the map picker activity here
            val intent = Intent(this, LocationPickerActivity::class.java)

            // If we have existing coordinates, pass them to the map picker
            if (latitude != 0.0 && longitude != 0.0) {
                // Coordinates are sent only when both are non-zero, which matches the unset rule
                // used by validateForm.
                intent.putExtra("extra_latitude", latitude)
                intent.putExtra("extra_longitude", longitude)
            }

            // Start the activity for result
            startActivityForResult(intent, mapPickerRequestCode)
        }
    }

    /**
     * This is the entry point for the current-location button. It stops at the services dialog
     * when no provider is on and otherwise either fetches the location or asks for permission,
     * whose answer arrives in onRequestPermissionsResult.
     */
    private fun requestLocationPermissions() {
        // Check if location services are enabled
        if (!isLocationEnabled()) {
            showLocationServicesDialog()
            return
        }

        // Both fine and coarse access must be granted here before fetching; otherwise both are
        // requested together.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is granted
            getCurrentLocation()
        } else {
            // Request permissions
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                locationPermissionCode
            )
        }
    }

    /**
     * Either permission is enough here, unlike the both-required check in
     * requestLocationPermissions. The SecurityException catch covers the permission being revoked
     * between the check and the call.
     */
    private fun getCurrentLocation() {
        try {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {

                Toast.makeText(this, "Mendapatkan lokasi...", Toast.LENGTH_SHORT).show()

                // lastLocation returns a cached fix rather than asking for a new one, so it can
                // complete with null, for example right after location services were turned on.
                // The listeners run on the main thread, so they may update views directly.
                fusedLocationClient.lastLocation
                    .addOnSuccessListener { location ->
                        if (location != null) {
                            // Update the UI with the location
                            updateLocationUi(location.latitude, location.longitude)

                            // Get address from coordinates
                            getAddressFromLocation(location)
                        } else {
                            // A null fix leaves the coordinates and fields unchanged and points
                            // the user to the map picker instead.
                            Toast.makeText(
                                this,
                                "Lokasi tidak tersedia. Silakan coba lagi nanti atau gunakan 'Pilih di Peta'.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(this, "Gagal mendapatkan lokasi: ${e.message}", Toast.LENGTH_SHORT)
                            .show()
                    }
            }
        } catch (e: SecurityException) {
            Toast.makeText(this, "Error izin lokasi: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Geocoder.getFromLocation runs synchronously on the calling thread, and here that is the main
     * thread. It can throw IOException when the lookup service is unreachable, which the catch
     * turns into an error message in the address box.
     */
    private fun getAddressFromLocation(location: Location) {
        val geocoder = Geocoder(this, Locale.getDefault())

        try {
            // Asking for at most one result means only the best match is ever used.
            val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)

            // A null or empty list means the coordinates have no known address.
            if (addresses != null && addresses.isNotEmpty()) {
                val address = addresses[0]

                // Build a formatted address string
                val addressString = buildAddressString(address)

                // Set the address field
                locationAddressEditText.setText(addressString)

                // Extract parts to fill the other fields
                kabupaten = address.subAdminArea ?: ""
                kapanewon = address.locality ?: ""
                kelurahan = address.subLocality ?: ""
                padukuhan = address.featureName ?: ""
                // Fallback order for kabupaten: subAdminArea, then locality, then adminArea, then
                // "Unknown". For example, with subAdminArea null and locality "X", kabupaten
                // becomes "X", the same value already given to kapanewon.
                if (kabupaten.isEmpty()) {
                    kabupaten = address.locality
                        ?: address.adminArea
                                ?: "Unknown"
                }
                // Fill the individual fields
                kabupatenEditText.setText(kabupaten)
                kapanewonEditText.setText(kapanewon)
                kelurahanEditText.setText(kelurahan)
                padukuhanEditText.setText(padukuhan)
            } else {
                // Only the kabupaten field changes here; kabupatenEditText keeps its earlier text,
                // and that text box is what validateForm and collectFormData read.
                locationAddressEditText.setText("Alamat tidak ditemukan")
                kabupaten = "Unknown"
            }
        } catch (e: IOException) {
            // The exception message goes into the address box, so validateForm's non-blank address
            // check passes with this error text in place.
            locationAddressEditText.setText("Error: ${e.message}")
            kabupaten = "Unknown"
        }
    }

    // Helper function to build a formatted address string from Address object
    private fun buildAddressString(address: Address): String {
        val addressBuilder = StringBuilder()

        // Loop through all address lines
        for (i in 0..address.maxAddressLineIndex) {
            addressBuilder.append(address.getAddressLine(i))
            if (i < address.maxAddressLineIndex) {
                addressBuilder.append(", ")
            }
        }

        return addressBuilder.toString()
    }

    // Function to generate bitmap from a vector drawable resource
    private fun bitmapDescriptorFromVector(vectorResId: Int): BitmapDescriptor {
        // The !! throws if the resource cannot be loaded. The drawable is painted at its intrinsic
        // size into an ARGB bitmap because the Maps marker API takes bitmaps, not vector
        // drawables.
        return ContextCompat.getDrawable(this, vectorResId)!!.run {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            // createBitmap throws IllegalArgumentException when either intrinsic dimension is zero
            // or less, as with a drawable that has no intrinsic size.
            val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }

    /**
     * Keeps at most one marker on the map, because clear() removes all earlier ones before the new
     * one is added. The camera jumps to zoom 15 without animation.
     */
    private fun showLocationOnMap(lat: Double, lng: Double) {
        // If the map is not ready, neither the marker nor the visibility changes happen; the
        // map-ready callback in initializeMapView covers that case later.
        googleMap?.let { map ->
            val position = LatLng(lat, lng)

            // Clear existing markers
            map.clear()

            // Add new marker
            map.addMarker(
                MarkerOptions()
                    .position(position)
                    .title("Lokasi Terpilih")
                    .icon(bitmapDescriptorFromVector(R.drawable.ic_map_marker))
            )

            // Move camera
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))

            // Show the map preview
            locationPreviewContainer.visibility = View.VISIBLE
            locationPreviewPlaceholder.visibility = View.GONE
            mapView.visibility = View.VISIBLE
        }
    }

    /**
     * Only the request made by requestLocationPermissions is handled. Any denial leads to a dialog
     * that can open this app's system settings page, since the system may stop showing the
     * permission prompt after repeated denials.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == locationPermissionCode) {
            // Only the first result is checked, and that is ACCESS_FINE_LOCATION given the order
            // of the requested array. A grant of coarse location alone therefore takes the denied
            // branch.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, get location
                getCurrentLocation()
            } else {
                // Permission denied
                AlertDialog.Builder(this)
                    .setTitle("Izin Lokasi Diperlukan")
                    .setMessage("Aplikasi memerlukan izin lokasi untuk menampilkan lokasi Anda di peta. Silakan aktifkan di pengaturan aplikasi.")
                    .setPositiveButton("Pengaturan") { _, _ ->
                        // Direct user to app settings
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            // The package: URI tells the settings screen which app's details page
                            // to open.
                            data = Uri.fromParts("package", packageName, null)
                        }
                        startActivity(intent)
                    }
                    .setNegativeButton("Batal") { dialog, _ ->
                        dialog.dismiss()
                        Toast.makeText(
                            this,
                            "Fitur ini memerlukan akses lokasi",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * The single place where a new location is stored, used by both the device-fix path and the
     * picker result. It writes both the fields and the coordinate text boxes so they stay in step.
     */
    private fun updateLocationUi(lat: Double, lng: Double) {
        latitude = lat
        longitude = lng

        latitudeEditText.setText(String.format(Locale.US, "%.6f", lat))
        longitudeEditText.setText(String.format(Locale.US, "%.6f", lng))

        // Update map preview
        locationPreviewContainer.visibility = View.VISIBLE

        // The marker only appears if googleMap is already set; the container is made visible above
        // in either case.
        showLocationOnMap(lat, lng)
    }

    /**
     * MapView does not save itself through the activity, so its state is written into its own
     * nested bundle. The coordinates are saved next to it for onCreate to restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Save MapView state
        var mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY)
        // An existing nested bundle is reused; otherwise a new one is registered in outState first
        // so MapView writes into the bundle that actually gets saved.
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle)
        }
        mapView.onSaveInstanceState(mapViewBundle)
        // Only the numeric fields are saved here; the district names and the "Unknown" marker are
        // not.
        outState.putDouble("latitude", latitude)
        outState.putDouble("longitude", longitude)
    }

    /**
     * MapView needs each activity lifecycle event forwarded to it, paired the same way as onStart
     * and onStop, or the map will not draw or release its resources correctly.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    /**
     * All click handlers apart from the location buttons are set here. Submission goes through
     * only when validateForm returns true, so an invalid form never reaches the repository.
     */
    private fun setupListeners() {
        backButton.setOnClickListener {
            onBackPressed()
        }

        submitButton.setOnClickListener {
            if (validateForm()) {
                submitForm()
            }
        }

        // Set up year picker for tahunPerbaikanEditText
        tahunPerbaikanEditText.setOnClickListener {
            showYearPicker()
        }

        // Birthplace + date picker
        birthplaceEditText.setOnClickListener {
            showDatePicker()
        }

        // Location picker button
        pilihLokasiButton.setOnClickListener {
            // This listener is replaced later in onCreate by setupLocationButtons, because
            // setOnClickListener keeps only the most recent listener.
            openLocationPicker()
        }
    }

    /**
     * Both cost fields are formatted as Rupiah while the user types, and collectFormData strips
     * the same characters again to get plain numbers.
     */
    private fun setupCurrencyFormatting() {
        // Add currency formatting to the biaya perbaikan field
        biayaPerbaikanEditText.addTextChangedListener(object : TextWatcher {
            // Stops the watcher's own setText from starting another afterTextChanged pass on the
            // same field, which would otherwise recurse.
            private var isFormatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // The flag is set and cleared synchronously around setText, so the nested call
                // made by setText returns here straight away.
                if (isFormatting) return

                isFormatting = true

                // Get the string without formatting
                val cleanString = s.toString().replace("[Rp,. ]".toRegex(), "")

                // The regex removes every "R", "p", comma, dot and space. For example, typing "0"
                // after "Rp 1.500" gives "Rp 1.5000", which cleans to "15000", formats as "15.000"
                // under id-ID grouping and is shown as "Rp 15.000". An emptied field is left
                // blank.
                if (cleanString.isNotEmpty()) {
                    try {
                        // Parse the number
                        val parsed = cleanString.toLong()

                        // Format with thousands separators
                        val formatted = NumberFormat.getNumberInstance(Locale("id", "ID"))
                            .format(parsed)

                        // Set the formatted text
                        val finalText = "Rp $formatted"
                        // Other characters, such as letters, and values beyond the Long range make
                        // toLong throw NumberFormatException, which leaves the typed text as it
                        // is.
                        biayaPerbaikanEditText.setText(finalText)

                        // Move cursor to end
                        biayaPerbaikanEditText.setSelection(finalText.length)
                    } catch (e: NumberFormatException) {
                        // Invalid number format, do nothing
                    }
                }

                // Cleared on every path, including after a parse failure, so later edits are
                // formatted again.
                isFormatting = false
            }
        })

        // Same for biaya pembangunan field
        biayaPembangunanEditText.addTextChangedListener(object : TextWatcher {
            // Works exactly like the biaya perbaikan watcher, with its own flag, so each field
            // only guards against its own setText calls.
            private var isFormatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isFormatting) return

                isFormatting = true

                val cleanString = s.toString().replace("[Rp,. ]".toRegex(), "")

                if (cleanString.isNotEmpty()) {
                    try {
                        val parsed = cleanString.toLong()
                        val formatted = NumberFormat.getNumberInstance(Locale("id", "ID"))
                            .format(parsed)
                        val finalText = "Rp $formatted"
                        biayaPembangunanEditText.setText(finalText)
                        biayaPembangunanEditText.setSelection(finalText.length)
                    } catch (e: NumberFormatException) {
                        // Invalid number format, do nothing
                    }
                }

                isFormatting = false
            }
        })
    }

    /**
     * The dialog starts at 1 January of the current year, and only the year from the callback is
     * kept. The month and day wheels are hidden by looking up framework view ids by name.
     */
    private fun showYearPicker() {
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)

        // month is 0 and day is 1 here because DatePickerDialog uses zero-based months; only the
        // year from this initial date matters.
        val datePickerDialog = DatePickerDialog(
            this,
            { _, year, _, _ ->
                tahunPerbaikanEditText.setText(year.toString())
            },
            currentYear,
            0,
            1
        )

        // Hide month and day pickers to show only year
        datePickerDialog.datePicker.findViewById<View>(
            resources.getIdentifier("month", "id", "android")
        )?.visibility = View.GONE

        // If the framework has no view for the id, the lookup finds nothing, the ?. skips the
        // assignment, and that wheel stays visible.
        datePickerDialog.datePicker.findViewById<View>(
            resources.getIdentifier("day", "id", "android")
        )?.visibility = View.GONE

        // The result is written as plain digits, such as "2023", which validateForm checks only
        // for being non-empty.
        datePickerDialog.show()
    }

    /**
     * Opens on today's date. The chosen date is added to the birthplace text box, which holds both
     * place and date.
     */
    private fun showDatePicker() {
        val calendar = Calendar.getInstance()

        val datePickerDialog = DatePickerDialog(
            this,
            { _, year, month, day ->
                val dateString = "%02d/%02d/%d".format(day, month + 1, year)
                // The picker gives zero-based months, so December arrives as 11; day 9, month 11,
                // year 2001 becomes "09/12/2001".
                val currentText = birthplaceEditText.text.toString()
                // Text before the first comma is kept as the place. For example, "Sleman,
                // 01/01/2000" becomes "Sleman, 05/03/1990". Without a comma, typed text is the
                // place, and only an empty field or a date alone is replaced by the date.
                if (currentText.contains(",")) {
                    // Only text before the first comma is kept, so "A, B, 01/01/2000" becomes "A,
                    // " plus the new date, and the "B" part is dropped.
                    val parts = currentText.split(",")
                    birthplaceEditText.setText("${parts[0].trim()}, $dateString")
                } else {
                    birthplaceEditText.setText(if (currentText.isBlank() || currentText.matches(Regex("[\\d/]+"))) dateString else "${currentText.trim()}, $dateString")
                }
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    /**
     * Unlike the pilihLokasiButton listener in setupLocationButtons, this does not send existing
     * coordinates and uses LOCATION_PICKER_REQUEST_CODE.
     */
    private fun openLocationPicker() {
        // Start the location picker activity
        val intent = Intent(this, LocationPickerActivity::class.java)
        startActivityForResult(intent, LOCATION_PICKER_REQUEST_CODE)
    }

    /**
     * Handles two flows: a location chosen in LocationPickerActivity under mapPickerRequestCode,
     * and a return from the system location settings.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker or a null intent leaves the current location unchanged.
        if (requestCode == mapPickerRequestCode && resultCode == RESULT_OK && data != null) {
            // A missing extra becomes 0.0, which validateForm then treats as no location selected.
            val newLat = data.getDoubleExtra("extra_latitude", 0.0)
            val newLng = data.getDoubleExtra("extra_longitude", 0.0)
            val address = data.getStringExtra("extra_address") ?: ""

            // Update UI with the selected location
            updateLocationUi(newLat, newLng)
            // The address text comes from the picker and is set after updateLocationUi; the
            // geocoding below fills only the district fields, not this box.
            locationAddressEditText.setText(address)

            // Extract address components by reverse geocoding the selected coordinates
            val geocoder = Geocoder(this, Locale.getDefault())
            // Same lookup and fallback as getAddressFromLocation, for the picked coordinates,
            // running synchronously on the main thread.
            try {
                val addresses = geocoder.getFromLocation(newLat, newLng, 1)
                // isNullOrEmpty covers both a null list and one with no matches, so addresses[0]
                // is read only when one exists.
                if (!addresses.isNullOrEmpty()) {
                    val addr = addresses[0]
                    kabupaten = addr.subAdminArea ?: ""
                    kapanewon = addr.locality ?: ""
                    kelurahan = addr.subLocality ?: ""
                    padukuhan = addr.featureName ?: ""
                    // The Log.d call records the three address parts involved when subAdminArea
                    // was empty.
                    if (kabupaten.isEmpty()) {
                        kabupaten = addr.locality
                            ?: addr.adminArea
                                    ?: "Unknown"
                        Log.d(
                            "Alamat Debug",
                            "adminArea=${addr.adminArea}, locality=${addr.locality}, subAdminArea=${addr.subAdminArea}"
                        )
                    }

                    // Fill the individual fields
                    kabupatenEditText.setText(kabupaten)
                    kapanewonEditText.setText(kapanewon)
                    kelurahanEditText.setText(kelurahan)
                    padukuhanEditText.setText(padukuhan)
                } else {
                    // As in getAddressFromLocation, the text boxes keep their previous content, so
                    // validation checks whatever was shown before.
                    kabupaten = "Unknown"
                }
            } catch (e: IOException) {
                kabupaten = "Unknown"
            }
        } else if (requestCode == LOCATION_SETTINGS_REQUEST_CODE) {
            // We're back from location settings, check if it's now enabled
            if (isLocationEnabled()) {
                // Location services were enabled, now request permissions
                requestLocationPermissions()
            } else {
                // Location services still not enabled
                Toast.makeText(
                    this,
                    "Lokasi masih tidak aktif. Beberapa fitur mungkin tidak berfungsi.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }


    /**
     * Runs every check instead of stopping at the first failure, so all field errors appear at
     * once. Radio groups and coordinates have no text box for an error, so they report through
     * toasts.
     */
    private fun validateForm(): Boolean {
        // Starts true and any failed check sets it false; nothing sets it back to true.
        var isValid = true

        // Values are read once here; the emptiness checks below read the text boxes again.
        val nik = nikEditText.text.toString().trim()
        val phone = phoneEditText.text.toString().trim()

        // Validate nama lengkap
        if (nameEditText.text.toString().trim().isEmpty()) {
            findViewById<TextInputLayout>(R.id.nameInputLayout).error = "Nama lengkap harus diisi"
            isValid = false
        } else {
            findViewById<TextInputLayout>(R.id.nameInputLayout).error = null
        }

        // Validate No KK
        if (nikEditText.text.toString().trim().isEmpty()) {
            findViewById<TextInputLayout>(R.id.nikInputLayout).error = "Nomor KK harus diisi"
            isValid = false
        } else {
            findViewById<TextInputLayout>(R.id.nikInputLayout).error = null
        }

        // Validate tempat tanggal lahir
        if (birthplaceEditText.text.toString().trim().isEmpty()) {
            findViewById<TextInputLayout>(R.id.birthplaceInputLayout).error =
                "Tempat, tanggal lahir harus diisi"
            isValid = false
        } else {
            findViewById<TextInputLayout>(R.id.birthplaceInputLayout).error = null
        }

        // Jenis kelamin
        if (genderRadioGroup.checkedRadioButtonId == -1) {
            Toast.makeText(this, "Pilih jenis kelamin", Toast.LENGTH_SHORT).show()
            isValid = false
        }

        // Validate no telp
        if (phoneEditText.text.toString().trim().isEmpty()) {
            findViewById<TextInputLayout>(R.id.phoneInputLayout).error = "Nomor telepon harus diisi"
            isValid = false
        } else {
            findViewById<TextInputLayout>(R.id.phoneInputLayout).error = null
        }

        // This check writes to the same layout as the emptiness check above, so its message
        // replaces the earlier one. An empty value shows the 16-digit message, and "12345" fails
        // for length.
        if (nik.length != 16 || nik.any { !it.isDigit() }) {
            nikInputLayout.error = "NIK harus terdiri dari 16 digit angka"
            isValid = false
        } else {
            nikInputLayout.error = null
        }

        // Validate phone number, normalizing a +62 prefix to a leading 0
        var cleanPhone = phone.replace(" ", "").replace("-", "")
        // Spaces and hyphens are removed first. For example, "+62 812-3456-7890" becomes
        // "+6281234567890", then "081234567890", which has 12 digits and passes. The normalized
        // number is written back, so collectFormData submits it.
        if (cleanPhone.startsWith("+62")) {
            cleanPhone = "0" + cleanPhone.substring(3)
            phoneEditText.setText(cleanPhone) // update tampilan
        }

        // The phone number is accepted only if it starts with "08", has 10 to 13 characters and
        // contains only digits. An empty value fails here too, replacing the emptiness message set
        // above.
        if (!cleanPhone.startsWith("08") || cleanPhone.length < 10 || cleanPhone.length > 13 || !cleanPhone.all { it.isDigit() }) {
            phoneInputLayout.error = "Nomor HP tidak valid (10-13 digit, diawali 08)"
            isValid = false
        } else {
            phoneInputLayout.error = null
        }


        // Validate coordinates
        if (latitude == 0.0 || longitude == 0.0) {
            // Zero in either coordinate counts as unset, following the same rule as the latitude
            // and longitude fields.
            Toast.makeText(this, "Silakan pilih lokasi tanah/bangunan", Toast.LENGTH_SHORT).show()
            isValid = false
        }

        // Validate location address
        if (locationAddressEditText.text.toString().isBlank()) {
            // isBlank treats a field holding only spaces as empty, so whitespace alone does not
            // pass.
            locationAddressInputLayout.error = "Alamat lokasi harus diisi"
            isValid = false
        } else {
            locationAddressInputLayout.error = null
        }

        // Validate location fields
        if (kabupatenEditText.text.toString().isBlank()) {
            kabupatenLayout.error = "Kabupaten harus diisi"
            isValid = false
        } else {
            kabupatenLayout.error = null
        }

        if (kapanewonEditText.text.toString().isBlank()) {
            kapanewonInputLayout.error = "Kecamatan harus diisi"
            isValid = false
        } else {
            kapanewonInputLayout.error = null
        }

        if (kelurahanEditText.text.toString().isBlank()) {
            kelurahanInputLayout.error = "Kelurahan harus diisi"
            isValid = false
        } else {
            kelurahanInputLayout.error = null
        }

        if (padukuhanEditText.text.toString().isBlank()) {
            padukuhanInputLayout.error = "Padukuhan harus diisi"
            isValid = false
        } else {
            padukuhanInputLayout.error = null
        }

        // Validate perbaikan data
        if (tahunPerbaikanEditText.text.toString().trim().isEmpty()) {
            findViewById<TextInputLayout>(R.id.tahunPerbaikanLayout).error =
                "Tahun perbaikan harus diisi"
            isValid = false
        } else {
            findViewById<TextInputLayout>(R.id.tahunPerbaikanLayout).error = null
        }

        if (bagianDiperbaikiEditText.text.toString().trim().isEmpty()) {
            findViewById<TextInputLayout>(R.id.bagianDiperbaikiLayout).error =
                "Bagian yang diperbaiki harus diisi"
            isValid = false
        } else {
            findViewById<TextInputLayout>(R.id.bagianDiperbaikiLayout).error = null
        }

        if (biayaPerbaikanEditText.text.toString().trim().isEmpty()) {
            findViewById<TextInputLayout>(R.id.biayaPerbaikanLayout).error =
                "Biaya perbaikan harus diisi"
            isValid = false
        } else {
            findViewById<TextInputLayout>(R.id.biayaPerbaikanLayout).error = null
        }

        if (sumberDanaEditText.text.toString().trim().isEmpty()) {
            findViewById<TextInputLayout>(R.id.sumberDanaLayout).error = "Sumber dana harus diisi"
            isValid = false
        } else {
            findViewById<TextInputLayout>(R.id.sumberDanaLayout).error = null
        }

        // Validate data bangunan
        if (luasTanahEditText.text.toString().trim().isEmpty()) {
            findViewById<TextInputLayout>(R.id.luasTanahLayout).error= "Luas tanah harus diisi"
            isValid = false
        } else {
            findViewById<TextInputLayout>(R.id.luasTanahLayout).error = null
        }

        if (luasBangunanEditText.text.toString().trim().isEmpty()) {
            findViewById<TextInputLayout>(R.id.luasBangunanLayout).error= "Luas bangunan harus diisi"
            isValid = false
        } else {
            findViewById<TextInputLayout>(R.id.luasBangunanLayout).error = null
        }

        // checkedRadioButtonId is -1 when no button in the group is checked.
        if (jenisAtapRadioGroup.checkedRadioButtonId == -1) {
            Toast.makeText(this, "Pilih jenis atap rumah", Toast.LENGTH_SHORT).show()
            isValid = false
        }

        if (jenisDindingRadioGroup.checkedRadioButtonId == -1) {
            Toast.makeText(this, "Pilih jenis dinding rumah", Toast.LENGTH_SHORT).show()
            isValid = false
        }

        if (jenisLantaiRadioGroup.checkedRadioButtonId == -1) {
            Toast.makeText(this, "Pilih jenis lantai rumah", Toast.LENGTH_SHORT).show()
            isValid = false
        }

        return isValid
    }

    /**
     * The loading dialog and the disabled button are restored on every outcome except Loading.
     * Form data is collected on the main thread before the coroutine starts, so the request uses
     * the values present at tap time.
     */
    private fun submitForm() {
        // Show loading dialog
        loadingDialog.show()

        // Disable submit button to prevent multiple submissions
        submitButton.isEnabled = false

        // Collect all form data
        val formData = collectFormData()

        // Use coroutine to make API call
        lifecycleScope.launch {
            // The coroutine belongs to lifecycleScope, so it is cancelled when the activity is
            // destroyed, and the code after the suspending call then does not run.
            try {
                // Call repository to submit form
                val result = formRepository.submitPerbaikanForm(formData)

                // Handle successful response
                when (result) {
                    is NetworkResult.Success -> {
                        // After a successful submission the activity closes, so nothing is shown
                        // again on this screen.
                        submitButton.isEnabled = true
                        Toast.makeText(
                            this@AdminFormPerbaikanActivity,
                            "Form berhasil dikirim",
                            Toast.LENGTH_SHORT
                        ).show()
                        loadingDialog.dismiss()
                        finish() // Close activity after successful submission
                    }
                    // Handle error response
                    is NetworkResult.Error -> {
                        loadingDialog.dismiss()
                        submitButton.isEnabled = true
                        Toast.makeText(
                            this@AdminFormPerbaikanActivity,
                            "Gagal mengirim form: ${result.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Loading state needs no handling here
                    is NetworkResult.Loading -> {

                    }
                }


            } catch (e: Exception) {
                // Handle exceptions (network errors, etc)
                loadingDialog.dismiss()
                submitButton.isEnabled = true
                // Cleanup runs before the check, and cancellation is then rethrown so that
                // coroutine cancellation is not reported as a submission error.
                if (e is CancellationException) throw e
                Toast.makeText(
                    this@AdminFormPerbaikanActivity,
                    "Terjadi kesalahan: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Builds the request from what is on screen. It assumes validateForm has passed, so failed
     * parses fall back to 0 or 0.0 instead of failing.
     */
    private fun collectFormData(): PerbaikanFormData {
        // Get all form values
        val jenisAtap = when(jenisAtapRadioGroup.checkedRadioButtonId) {
            R.id.atapGentengRadio -> "Genteng/Beton"
            R.id.atapSengRadio -> "Seng/Asbes"
            R.id.atapIjukRadio -> "Ijuk/Jerami/Bambu"
            else -> ""
        }

        val jenisDinding = when(jenisDindingRadioGroup.checkedRadioButtonId) {
            R.id.dindingTembokRadio -> "Tembok permanen"
            R.id.dindingKayuRadio -> "Kayu/papan"
            R.id.dindingBambuRadio -> "Anyaman bambu/terpal"
            else -> ""
        }

        val jenisLantai = when(jenisLantaiRadioGroup.checkedRadioButtonId) {
            R.id.lantaiKeramikRadio -> "Keramik/ubin/parket"
            R.id.lantaiSemenRadio -> "Semen/bata"
            R.id.lantaiTanahRadio -> "Tanah"
            else -> ""
        }

        // Clean the currency format and get the numeric value
        val biayaPerbaikanStr = biayaPerbaikanEditText.text.toString().replace("[Rp,. ]".toRegex(), "")
        // Uses the same strip pattern as the currency watchers. "Rp 15.000" becomes "15000",
        // giving 15000; empty text or an overflowing value gives 0.
        val biayaPerbaikan = biayaPerbaikanStr.toLongOrNull() ?: 0L

        val biayaPembangunanStr = biayaPembangunanEditText.text.toString().replace("[Rp,. ]".toRegex(), "")
        val biayaPembangunan = biayaPembangunanStr.toLongOrNull() ?: 0L

        // Collect real data from form fields
        return PerbaikanFormData(
            // Personal data
            namaLengkap = nameEditText.text.toString().trim(),
            nomorKk = nikEditText.text.toString().trim(),
            tempatTanggalLahir = birthplaceEditText.text.toString().trim(),
            jenisKelamin = when {
                // Both this when and the radio-group mappings above give "" when no known button
                // is checked.
                genderRadioGroup.checkedRadioButtonId == R.id.maleRadioButton -> "Laki-laki"
                genderRadioGroup.checkedRadioButtonId == R.id.femaleRadioButton -> "Perempuan"
                else -> ""
            },
            nomorTelepon = phoneEditText.text.toString().trim(),

            // Location data
            latitude = latitudeEditText.text.toString().trim().toDoubleOrNull() ?: 0.0,
            longitude = longitudeEditText.text.toString().trim().toDoubleOrNull() ?: 0.0,
            alamatLokasi = locationAddressEditText.text.toString().trim(),
            kabupaten = kabupatenEditText.text.toString().trim(),
            kecamatan = kapanewonEditText.text.toString().trim(),
            kelurahan = kelurahanEditText.text.toString().trim(),
            padukuhan = padukuhanEditText.text.toString().trim(),

            // Perbaikan data
            tahunPerbaikan = tahunPerbaikanEditText.text.toString().trim(),
            bagianDiperbaiki = bagianDiperbaikiEditText.text.toString().trim(),
            biayaPerbaikan = biayaPerbaikan,
            sumberDana = sumberDanaEditText.text.toString().trim(),
            biayaPembangunan = biayaPembangunan,

            // Building data
            luasTanah = luasTanahEditText.text.toString().trim().toDoubleOrNull() ?: 0.0,
            luasBangunan = luasBangunanEditText.text.toString().trim().toDoubleOrNull() ?: 0.0,
            jenisAtap = jenisAtap,
            jenisDinding = jenisDinding,
            jenisLantai = jenisLantai
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}

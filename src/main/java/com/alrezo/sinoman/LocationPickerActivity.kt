package com.alrezo.sinoman

import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.io.IOException
import java.util.Locale

/**
 * Tapping the map moves the chosen point; the confirm button returns it with its address. The
 * point starts at the form's extras, so confirming works even when the map never loads.
 */
class LocationPickerActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var addressTextView: TextView
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_picker)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Pilih Lokasi"

        addressTextView = findViewById(R.id.addressTextView)

        // The forms send no extras before a position is set; the picker then starts at Yogyakarta.
        latitude = intent.getDoubleExtra("extra_latitude", -7.797068)
        longitude = intent.getDoubleExtra("extra_longitude", 110.370529)
        updateAddress()

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        findViewById<Button>(R.id.confirmButton).setOnClickListener {
            val result = Intent()
                .putExtra("extra_latitude", latitude)
                .putExtra("extra_longitude", longitude)
                .putExtra("extra_address", addressTextView.text.toString())
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }

    override fun onMapReady(map: GoogleMap) {
        showMarker(map)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 15f))
        map.setOnMapClickListener { point ->
            latitude = point.latitude
            longitude = point.longitude
            showMarker(map)
            updateAddress()
        }
    }

    private fun showMarker(map: GoogleMap) {
        map.clear()
        map.addMarker(MarkerOptions().position(LatLng(latitude, longitude)).title("Lokasi Terpilih"))
    }

    /**
     * Shows the first address line of the point, or its coordinates when the geocoder finds
     * nothing or fails.
     */
    private fun updateAddress() {
        var address = String.format(Locale.US, "%.6f, %.6f", latitude, longitude)
        try {
            val addresses = Geocoder(this, Locale.getDefault()).getFromLocation(latitude, longitude, 1)
            if (!addresses.isNullOrEmpty()) address = addresses[0].getAddressLine(0) ?: address
        } catch (e: IOException) {
            // The coordinates stay as the address.
        }
        addressTextView.text = address
    }

    /**
     * The up arrow behaves like back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

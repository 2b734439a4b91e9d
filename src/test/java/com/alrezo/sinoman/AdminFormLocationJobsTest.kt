package com.alrezo.sinoman

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.alrezo.sinoman.admintest.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Placing the house on the three forms: LocationPickerActivity with and without a starting point (no GoogleMap appears here,
 * so a point tapped on the map is played by delivering the picker's result for it), and "current location".
 */
@RunWith(RobolectricTestRunner::class)
class AdminFormLocationJobsTest {
    /** Opens the picker from [form] with [button], checks where it starts, confirms it and hands its result back. */
    private fun confirmPicker(form: Activity, button: Int, start: Pair<Double, Double>?, shown: String) {
        shadowOf(form).clearNextStartedActivities()
        form.click(button)
        val request = shadowOf(form).nextStartedActivityForResult
        assertEquals(start, request.intent.takeIf { it.hasExtra("extra_latitude") }
            ?.run { getDoubleExtra("extra_latitude", 0.0) to getDoubleExtra("extra_longitude", 0.0) })
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, request.intent).setup().get()
        assertEquals(shown, picker.text(R.id.addressTextView)) // no Geocoder address here: the coordinates stand in
        picker.click(R.id.confirmButton)
        assertTrue(picker.isFinishing)
        shadowOf(form).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun eachFormOpensThePickerAndShowsThePointItReturns() {
        for ((screen, button, fields) in listOf(
                Triple(AdminFormRtlhActivity::class.java, R.id.selectLocationButton,
                    listOf(R.id.latitudeEditText, R.id.longitudeEditText, R.id.locationAddressEditText)),
                Triple(AdminFormRusunActivity::class.java, R.id.rusunSelectLocationButton,
                    listOf(R.id.rusunLatitudeEditText, R.id.rusunLongitudeEditText, R.id.rusunLocationAddressEditText)),
                Triple(AdminFormPerbaikanActivity::class.java, R.id.pilihLokasiButton,
                    listOf(R.id.latitudeEditText, R.id.longitudeEditText, R.id.locationAddressEditText)))) {
            val form = Robolectric.buildActivity(screen).setup().get()
            confirmPicker(form, button, null, "-7.797068, 110.370529") // no point yet: the picker starts in Yogyakarta
            assertEquals(listOf("-7.797068", "110.370529", "-7.797068, 110.370529"), fields.map { form.text(it) })

            form.pickLocation(button, -7.7561, 110.4232, "Jl. Raya Tajem") // a point tapped on the map
            assertEquals(listOf("-7.756100", "110.423200", "Jl. Raya Tajem"), fields.map { form.text(it) })
            confirmPicker(form, button, -7.7561 to 110.4232, "-7.756100, 110.423200")
            assertEquals("-7.756100, 110.423200", form.text(fields[2]))
            form.onBackPressed() // with a house placed, RTLH and Rusun ask first; Perbaikan just closes
            if (form is AdminFormPerbaikanActivity) assertTrue(form.isFinishing)
            else assertEquals(false to "Keluar dari Form?", form.isFinishing to alert().title)
        }
    }

    @Test
    fun currentLocationNeedsTheLocationServiceThenAsksForFineAndCoarseLocationTogether() {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        for ((screen, button) in listOf(AdminFormRtlhActivity::class.java to R.id.getCurrentLocationButton,
                AdminFormRusunActivity::class.java to R.id.rusunGetCurrentLocationButton,
                AdminFormPerbaikanActivity::class.java to R.id.getCurrentLocationButton)) {
            locations.setLocationEnabled(false)
            val form = Robolectric.buildActivity(screen).setup().get()
            form.click(button)
            assertEquals("Lokasi Tidak Aktif", alert().title)
            alert().press(AlertDialog.BUTTON_POSITIVE)
            val settings = shadowOf(form).nextStartedActivityForResult
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
            locations.setLocationEnabled(true)
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(form).receiveResult(settings.intent, Activity.RESULT_CANCELED, null) // back from the settings, now on

            // Apps targeting Android 12+ must ask for both in one request, or the system ignores it.
            val asked = shadowOf(form).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                asked.requestedPermissions.toList())
            val denied = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
            form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
            if (form is AdminFormPerbaikanActivity) assertEquals("Izin Lokasi Diperlukan", alert().title)
            else assertEquals("Izin lokasi ditolak", toast())
        }
        // Granted, Perbaikan reports the location service's answer (Play services are absent here).
        val form = launch<AdminFormPerbaikanActivity>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        form.click(R.id.getCurrentLocationButton)
        assertTrue(ShadowToast.showedToast("Mendapatkan lokasi..."))
        waitUntil { toast()!!.startsWith("Gagal mendapatkan lokasi: 17: API: LocationServices.API is not available") }
    }
}

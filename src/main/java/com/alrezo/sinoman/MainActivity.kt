/*
 * Serves as the app's entry screen. It wires each button to another screen and, from onCreate,
 * starts two coroutines. One fetches the submission status and stores it in user_prefs through the
 * companion's saveSubmissionStatus. The other runs the update check. It either opens
 * UpdateActivity or, when a session exists, checks it through the profile call. That check then
 * leads to an admin or user dashboard, or clears the session and goes to login.
 */
package com.alrezo.sinoman

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alrezo.sinoman.api.models.SubmissionData
import com.alrezo.sinoman.api.models.UpdateCheckResponse
import com.alrezo.sinoman.api.repository.AuthRepository
import com.alrezo.sinoman.api.repository.FormRepository
import com.alrezo.sinoman.model.Notification
import com.alrezo.sinoman.utils.AppUpdateManager
import com.alrezo.sinoman.utils.NetworkResult
import com.alrezo.sinoman.utils.NotificationHelper
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var nextButton: Button
    private lateinit var guideButton: Button
    private lateinit var aboutButton: Button
    private lateinit var termsButton: Button
    private lateinit var faqButton: Button
    private lateinit var authRepository: AuthRepository
    private lateinit var formRepository: FormRepository
    private lateinit var updateManager: AppUpdateManager
    private val TAG = "MainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize UI
        nextButton = findViewById(R.id.nextButton)
        guideButton = findViewById(R.id.guideButton)
        aboutButton = findViewById(R.id.aboutButton)
        termsButton = findViewById(R.id.termsButton)
        faqButton = findViewById(R.id.faqButton)

        // 1. Initialize repository
        formRepository = FormRepository(this)

        // 2. Check submission status
        checkSubmissionStatus()

        // Init Updater
        updateManager = AppUpdateManager(this)
        // updateManager is assigned on the line above because checkForUpdates reads it inside its
        // coroutine.
        checkForUpdates()

        // Setup Buttons
        nextButton.setOnClickListener {
            // Login opens here without finish(), so pressing back returns to this screen, unlike
            // navigateToLogin.
            startActivity(Intent(this, LoginActivity::class.java))
        }

        setupUtdiLogoClickListener()

        aboutButton.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        guideButton.setOnClickListener {
            startActivity(Intent(this, UserGuideActivity::class.java))
        }

        termsButton.setOnClickListener {
            startActivity(Intent(this, TermsConditionsActivity::class.java))
        }

        authRepository = AuthRepository(this)

        faqButton.setOnClickListener {
            startActivity(Intent(this, HelpActivity::class.java))
        }
    }

    // Function ini mengambil data status dari API dan simpan ke SharedPreferences
    private fun checkSubmissionStatus() {
        // lifecycleScope cancels this request when the activity is destroyed, and the stored
        // status then stays as it was.
        lifecycleScope.launch {
            try {
                // Panggil API
                val result = formRepository.checkSubmissionStatus()

                // The payload's nested data may be null, in which case saveSubmissionStatus writes
                // nothing. Loading needs no action here.
                when (result) {
                    is NetworkResult.Success -> saveSubmissionStatus(this@MainActivity, result.data.data)
                    is NetworkResult.Error -> {
                        Log.e("MainActivity", "Error checking submission: ${result.message}")
                    }
                    is NetworkResult.Loading -> { }
                }
            } catch (e: Exception) {
                // Failures are only logged, so user_prefs keeps whatever status was stored before.
                Log.e("MainActivity", "Exception checking submission", e)
            }
        }
    }

    private fun setupUtdiLogoClickListener() {
        val logoContainer = findViewById<FrameLayout>(R.id.utdiLogoawal)
        logoContainer.setOnClickListener {
            // ACTION_VIEW hands the link to whichever installed app handles web URLs.
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://utdi.ac.id/")
            )
            startActivity(intent)
        }
    }

    /**
     * Reached only from checkForUpdates, when no update screen was opened and the session manager
     * reports a login.
     */
    private fun validateSession() {
        lifecycleScope.launch {
            try {
                val result = authRepository.getUserProfile()
                // On success the user goes to the dashboard for their role. On failure the stored
                // session is cleared first, so a later start does not validate it again.
                result.fold(
                    onSuccess = { userData ->
                        Log.d(TAG, "Session validated successfully for user: ${userData.name}")
                        navigateToDashboard()
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Session validation failed: ${error.message}")
                        (application as SinomanApplication).sessionManager.clearSession()
                        navigateToLogin()
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error validating session: ${e.message}")
                // This path goes to login without clearing the session, unlike onFailure above.
                navigateToLogin()
            }
        }
    }

    private fun checkForUpdates() {
        lifecycleScope.launch {
            // If the check returns null or a response without a version, nothing below runs,
            // including session validation.
            val updateInfo = updateManager.checkForUpdate()

            // Logika backward compatibility
            if (updateInfo != null && updateInfo.version != null) {
                val serverVersion = updateInfo.version
                // Version code of this build, the one the check above sent to the server
                val currentVersionCode = (application as SinomanApplication).getCurrentVersionCode()
                val serverMinSupported = serverVersion.minSupportedVersion

                // Cek 1: Apakah ada versi lebih baru?
                val hasUpdate = serverVersion.versionCode > currentVersionCode

                // Cek 2: Apakah versi saya sudah obsolete (di bawah min support)?
                val isObsolete = currentVersionCode < serverMinSupported

                // Example: build 10, server 10, minimum 11 gives no update but obsolete. The
                // screen then opens only if isMandatory; otherwise control falls through to the
                // session check.
                if (hasUpdate) {
                    // UpdateActivity is started without finishing this activity, and the session
                    // is not validated on this path.
                    showUpdateAvailableDialog(updateInfo)
                } else if (isObsolete && updateInfo.isMandatory) {
                    showUpdateAvailableDialog(updateInfo)
                } else {
                    if ((application as SinomanApplication).sessionManager.isLoggedIn()) {
                        Log.d(TAG, "User is logged in, validating session")
                        validateSession()
                    }
                }
            }
        }
    }

    private fun showUpdateAvailableDialog(updateInfo: UpdateCheckResponse) {
        // A response without version starts nothing. Otherwise its fields travel to UpdateActivity
        // under these string keys.
        updateInfo.version?.let { version ->
            val intent = Intent(this, UpdateActivity::class.java).apply {
                putExtra("version_code", version.versionCode)
                putExtra("version_name", version.versionName)
                putExtra("release_notes", version.releaseNotes)
                putExtra("download_url", version.downloadUrl)
                putExtra("is_mandatory", updateInfo.isMandatory)
            }
            startActivity(intent)
        }
    }

    private fun navigateToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // finish() takes this screen off the back stack, so back from login leaves the app rather
        // than returning here.
        finish()
    }

    private fun navigateToDashboard() {
        val sessionManager = (application as SinomanApplication).sessionManager
        val userRole = sessionManager.getUserRole()

        // Example: role "camat" opens AdminDashboardActivity, while "warga", empty or null falls
        // to DashboardActivity.
        val intent = when (userRole) {
            "lurah", "camat", "dukuh" -> Intent(this, AdminDashboardActivity::class.java)
            else -> Intent(this, DashboardActivity::class.java) // User biasa dan role kosong masuk sini
        }

        Log.d(TAG, "Starting Dashboard Activity for role: $userRole") // Log role yang sebenarnya
        startActivity(intent)
        finish()
    }

    companion object {
        /**
         * Stores what form/check-submission returned in user_prefs, where the dashboard and the
         * form tabs read it. DashboardActivity calls this too, so that a login or a submit since
         * the app started is seen there. Null data writes nothing; when the server has no
         * registration (a rejected one was deleted), the stored keys are removed.
         */
        fun saveSubmissionStatus(context: Context, data: SubmissionData?) {
            val sharedPref = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            // A response saying nothing was submitted removes all four keys. The dashboard and
            // form tabs then find no stored registration.
            if (data != null && !data.hasSubmitted) {
                editor.remove("has_submitted_application").remove("verification_status")
                    .remove("id_pendaftaran").remove("assistance_type").apply()
            } else if (data != null) {
                // 1. Simpan status pengajuan
                editor.putBoolean("has_submitted_application", true)

                // 2. Simpan Status Verifikasi Angka
                // A stored status that differs from the fetched one is a change, recorded
                // as a notification when the registration notifications are on.
                if (sharedPref.getInt("verification_status", data.verificationStatus) != data.verificationStatus &&
                    NotificationHelper.isNotificationsEnabled(context) &&
                    NotificationHelper.isNotificationTypeEnabled(context, NotificationHelper.registrationNotificationsKey)) {
                    Notification.addNotification(context, "Status Pendaftaran", "Status pendaftaran ${data.idPendaftaran} telah diperbarui.", "registration")
                }
                editor.putInt("verification_status", data.verificationStatus)

                // 3. Simpan ID Pendaftaran
                editor.putString("id_pendaftaran", data.idPendaftaran)

                // 4. Simpan Tipe Bantuan
                val type = data.jenisBantuan
                // Types map as RTLH to 1 and RUSUN to 2. Anything else, including null, maps to 0.
                if (type == "RTLH") {
                    editor.putInt("assistance_type", 1)
                } else if (type == "RUSUN") {
                    editor.putInt("assistance_type", 2)
                } else {
                    editor.putInt("assistance_type", 0)
                }

                // apply() writes all four keys together in the background, without
                // blocking the caller.
                editor.apply()
            }
        }
    }
}

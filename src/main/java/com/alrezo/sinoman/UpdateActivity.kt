/*
 * Shows an update prompt built from the launching intent's extras. When the user accepts, it hands
 * that version to AppUpdateManager, which either reports an existing file to install or downloads
 * one and then installs it. onCreate binds the views first, because getUpdateInfo writes into
 * them. getUpdateInfo then fills the shared appVersion and isMandatory fields that the download
 * flow and the back handling read later. A mandatory update disables the later button and blocks
 * the back key, so the screen is left only through the install path.
 */
package com.alrezo.sinoman

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alrezo.sinoman.api.models.AppVersion
import com.alrezo.sinoman.utils.AppUpdateManager

class UpdateActivity : AppCompatActivity() {
    private lateinit var updateManager: AppUpdateManager
    private lateinit var appVersion: AppVersion
    private lateinit var versionText: TextView
    private lateinit var releaseNotesText: TextView
    private lateinit var updateButton: Button
    private lateinit var laterButton: Button
    private lateinit var downloadProgressBar: ProgressBar
    private lateinit var downloadStatusText: TextView
    private lateinit var updateTitleText: TextView
    /**
     * Starts false and stays false when the intent has no extras, so both the later button and the
     * back key can close the screen.
     */
    private var isMandatory = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_app_update)

        updateManager = AppUpdateManager(this)

        initializeViews()
        getUpdateInfo()
        setupButtonListeners()
    }

    private fun initializeViews() {
        versionText = findViewById(R.id.versionText)
        releaseNotesText = findViewById(R.id.releaseNotesText)
        updateButton = findViewById(R.id.updateButton)
        laterButton = findViewById(R.id.laterButton)
        downloadProgressBar = findViewById(R.id.downloadProgressBar)
        downloadStatusText = findViewById(R.id.downloadStatusText)
        updateTitleText = findViewById(R.id.updateTitleText)
    }

    private fun getUpdateInfo() {
        intent.extras?.let { extras ->
            val versionCode = extras.getInt("version_code")
            val versionName = extras.getString("version_name") ?: ""
            val releaseNotes = extras.getString("release_notes") ?: ""
            val downloadUrl = extras.getString("download_url") ?: ""
            // A missing key reads as false, so an update is optional unless the sender sets this
            // flag.
            isMandatory = extras.getBoolean("is_mandatory", false)

            // Only the fields carried in the intent come from the sender; the rest are set to zero
            // or empty strings.
            appVersion = AppVersion(
                id = 0,
                versionCode = versionCode,
                versionName = versionName,
                releaseNotes = releaseNotes,
                downloadUrl = downloadUrl,
                isMandatory = isMandatory,
                minSupportedVersion = 0,
                createdAt = "",
                updatedAt = ""
            )

            versionText.text = "Versi $versionName"
            releaseNotesText.text = releaseNotes

            if (isMandatory) {
                laterButton.isEnabled = false
                laterButton.alpha = 0.5f
                updateTitleText.text = "Pembaruan Wajib"
            }
        }
    }

    private fun setupButtonListeners() {
        updateButton.setOnClickListener {
            startDownload()
        }

        laterButton.setOnClickListener {
            finish()
        }
    }

    private fun startDownload() {
        // Disabling both buttons stops a second tap from starting another check or download while
        // one is running.
        updateButton.isEnabled = false
        laterButton.isEnabled = false
        downloadProgressBar.visibility = View.VISIBLE
        downloadStatusText.visibility = View.VISIBLE
        downloadStatusText.text = "Memeriksa file sebelumnya..."

        // First, check if we already have the update file
        updateManager.checkAndInstallIfNewer(
            appVersion = appVersion,
            onFileFound = { apkUri ->
                downloadStatusText.text = "File ditemukan. Menginstal..."
                installUpdate(apkUri)
            },
            onNeedDownload = {
                downloadStatusText.text = "Mengunduh pembaruan..."

                updateManager.downloadUpdate(appVersion) { apkUri ->
                    runOnUiThread {
                        // The download callback is wrapped in runOnUiThread so these view changes
                        // happen on the main thread, whatever thread the callback arrives on.
                        downloadStatusText.text = "Unduhan selesai. Menginstal..."
                        installUpdate(apkUri)
                    }
                }
            }
        )
    }

    private fun installUpdate(apkUri: Uri) {
        updateManager.installUpdate(apkUri)
    }

    override fun onBackPressed() {
        // For a mandatory update, back only shows a toast and the activity stays open; otherwise
        // the default back behaviour runs.
        if (isMandatory) {
            Toast.makeText(this, "Pembaruan ini wajib untuk melanjutkan", Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }
}

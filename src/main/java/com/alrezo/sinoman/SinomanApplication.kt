package com.alrezo.sinoman

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.alrezo.sinoman.api.SessionManager
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.models.UpdateCheckResponse
import com.alrezo.sinoman.utils.AppUpdateManager
import com.alrezo.sinoman.utils.NotificationHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Application class for SINOMAN app
 * Provides access to global singletons
 */
class SinomanApplication : Application(), LifecycleObserver {
    companion object {
        private const val TAG = "SinomanApplication"
        // Check for updates once per day
        private const val UPDATE_CHECK_INTERVAL = 24 * 60 * 60 * 1000

        /**
         * Set at the start of onCreate; calling getInstance before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: SinomanApplication

        fun getInstance(): SinomanApplication = instance
    }

    lateinit var sessionManager: SessionManager
        private set

    private lateinit var appUpdateManager: AppUpdateManager

    // True while a check runs, before it has saved its time.
    @Volatile private var updateCheckRunning = false

    override fun onCreate() {
        super.onCreate()
        // Assigned first so anything called later in onCreate can already reach getInstance.
        instance = this

        // Initialize SessionManager with application context
        sessionManager = SessionManager(this)

        // Initialize TokenManager with application context
        TokenManager.init(this)

        // Create notification channels
        NotificationHelper.createNotificationChannels(this)

        // Log session status for debugging
        Log.d(TAG, "Application initialized, session status: ${sessionManager.isLoggedIn()}")

        // Initialize update manager
        appUpdateManager = AppUpdateManager(this)

        // Register for app lifecycle events
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Check for updates periodically
        checkForUpdatesIfNeeded()
    }

    /**
     * Runs whenever the first activity of the process starts; the interval check, and the running
     * flag while onCreate's check is still under way, stop this and the onCreate call from both
     * querying within 24 hours.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        // Check for updates when app comes to the foreground
        checkForUpdatesIfNeeded()
    }

    private fun checkForUpdatesIfNeeded() {
        val preferences = getSharedPreferences("app_update_prefs", MODE_PRIVATE)
        // A missing key reads as 0, so the first run always passes the interval test.
        val lastCheckTime = preferences.getLong("last_update_check", 0)
        val currentTime = System.currentTimeMillis()

        // Check for updates if enough time has passed since last check
        if (currentTime - lastCheckTime > UPDATE_CHECK_INTERVAL && !updateCheckRunning) {
            updateCheckRunning = true
            // Use coroutine to avoid blocking the main thread
            CoroutineScope(Dispatchers.IO).launch {
                // On any exception the timestamp is not saved, so the next foreground start tries
                // again.
                try {
                    // A null result still counts as a finished check and is recorded below.
                    val updateInfo = appUpdateManager.checkForUpdate()

                    // Save check time regardless of update availability
                    preferences.edit().putLong("last_update_check", currentTime).apply()

                    // Show update dialog only for mandatory updates
                    if (updateInfo?.updateAvailable == true && updateInfo.isMandatory) {
                        // Optional updates open nothing here.
                        showUpdateDialog(updateInfo)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking for updates", e)
                } finally {
                    updateCheckRunning = false
                }
            }
        }
    }

    private fun showUpdateDialog(updateInfo: UpdateCheckResponse) {
        // With no version details, no screen opens, even for a mandatory update.
        updateInfo.version?.let { version ->
            val intent = Intent(this, UpdateActivity::class.java).apply {
                putExtra("version_code", version.versionCode)
                putExtra("version_name", version.versionName)
                putExtra("release_notes", version.releaseNotes)
                putExtra("download_url", version.downloadUrl)
                putExtra("is_mandatory", updateInfo.isMandatory)
                // Required because the Application context is not an activity and has no task to
                // start into.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        }
    }

    /**
     * Gets current app version code
     */
    fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode carries versionCodeMajor in its upper 32 bits; toInt keeps only
                // the lower 32, the plain versionCode.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Error getting version code", e)
            // Falls back to 1 when this package's own info cannot be found.
            1
        }
    }
}

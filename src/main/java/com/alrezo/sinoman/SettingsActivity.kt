/*
 * Runs the settings screen, where the user sets notification preferences, changes the password and
 * checks for app updates. Each notification switch reads and writes its state through
 * NotificationHelper, and the master switch shows on only when both the system permission and the
 * app-level preference allow notifications. The password dialog checks the fields locally, then
 * calls PasswordRepository in lifecycleScope and maps any error reply onto the dialog's fields.
 * The update check asks AppUpdateManager and hands a newer version to UpdateActivity through
 * intent extras. onCreate must bind the views before the switches and buttons are set up, because
 * every view field is lateinit.
 */
package com.alrezo.sinoman

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alrezo.sinoman.api.models.UpdateCheckResponse
import com.alrezo.sinoman.api.repository.PasswordRepository
import com.alrezo.sinoman.utils.AppUpdateManager
import com.alrezo.sinoman.utils.NotificationHelper

import kotlinx.coroutines.launch

import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {

    /**
     * Created in onCreate and used only by the save button of the password dialog.
     */
    private lateinit var passwordRepository: PasswordRepository
    /**
     * Assigned near the end of onCreate, after the click listeners are attached; checkForUpdates
     * reads it only when the button is clicked.
     */
    private lateinit var updateManager: AppUpdateManager
    
    // UI Elements
    private lateinit var changePasswordButton: TextView
    /**
     * Shows the combined gate of system permission and app preference, not the stored app
     * preference alone.
     */
    private lateinit var masterNotificationSwitch: SwitchCompat
    private lateinit var registrationNotificationSwitch: SwitchCompat
    private lateinit var dataCompletionNotificationSwitch: SwitchCompat
    private lateinit var generalNotificationSwitch: SwitchCompat
    private lateinit var notificationSettingsButton: TextView
    private lateinit var checkUpdateButton: TextView
    private lateinit var appVersionText: TextView

    // Notification permission launcher
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Permission granted, update UI
            updateNotificationSwitches()
            // The launcher is registered as a field initializer, so it exists before the activity
            // starts, which the result API requires. A grant only refreshes the switches, and the
            // master then shows on because its listener already stored the app preference as on.
            Toast.makeText(this, "Izin notifikasi diberikan", Toast.LENGTH_SHORT).show()
        } else {
            // Permission denied, show message
            showNotificationPermissionDialog()
        }
    }

    /**
     * The steps run in order: setContentView must come before any findViewById, and
     * initializeViews must come before setupToggleSwitches and setupButtonListeners, which touch
     * the lateinit view fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Setup toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Pengaturan"

        // Initialize repository
        passwordRepository = PasswordRepository(this)

        // Initialize views
        initializeViews()

        // Setup toggle switches
        setupToggleSwitches()

        // Setup button listeners
        setupButtonListeners()

        // Create notification channels
        NotificationHelper.createNotificationChannels(this)

        // Initialize update manager
        updateManager = AppUpdateManager(this)
        
        // Display current app version
        displayAppVersion()
    }

    private fun initializeViews() {
        changePasswordButton = findViewById(R.id.changePasswordButton)
        masterNotificationSwitch = findViewById(R.id.masterNotificationSwitch)
        registrationNotificationSwitch = findViewById(R.id.registrationNotificationSwitch)
        dataCompletionNotificationSwitch = findViewById(R.id.dataCompletionNotificationSwitch)
        generalNotificationSwitch = findViewById(R.id.generalNotificationSwitch)
        notificationSettingsButton = findViewById(R.id.notificationSettingsButton)
        checkUpdateButton = findViewById(R.id.checkUpdateButton)
        appVersionText = findViewById(R.id.appVersionText)
    }

    /**
     * Runs again after the user returns from the system notification settings opened by this
     * screen, where the permission may have changed. The switches are then reloaded from the
     * current system and app state.
     */
    override fun onResume() {
        super.onResume()
        // Update UI when returning from settings
        updateNotificationSwitches()
    }

    /**
     * The first updateNotificationSwitches call runs before any listener is attached, so setting
     * isChecked during this initial load writes no preferences.
     */
    private fun setupToggleSwitches() {
        updateNotificationSwitches()

        // Master switch for notifications - controls all child switches
        masterNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !NotificationHelper.areNotificationsEnabled(this)) {
                // User wants to enable notifications but system permission is denied
                requestNotificationPermission()
                // The switch shows off until the permission is granted (unchecking it inside this
                // listener does not fire the listener again). The app-level preference is set on,
                // as the user asked, so the master shows on once the permission is granted, even
                // when it was off before.
                masterNotificationSwitch.isChecked = false
                NotificationHelper.setNotificationsEnabled(this, true)
            } else {
                NotificationHelper.setNotificationsEnabled(this, isChecked)
                // Reloads the child switches too: with the master off they were never loaded.
                updateNotificationSwitches()
            }
        }

        // Registration notifications switch
        registrationNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            NotificationHelper.setNotificationTypeEnabled(this, NotificationHelper.registrationNotificationsKey, isChecked)
        }

        // Data completion notifications switch
        dataCompletionNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            NotificationHelper.setNotificationTypeEnabled(this, NotificationHelper.dataCompletionNotificationsKey, isChecked)
        }

        // General notifications switch
        generalNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            NotificationHelper.setNotificationTypeEnabled(this, NotificationHelper.generalNotificationsKey, isChecked)
        }
    }

    /**
     * The master reads on only when both flags are true. For example, with the permission granted
     * but the app preference off, the master reads off and the three child switches are disabled.
     * The child switches then keep whatever checked state they last had, because they are not
     * reloaded.
     */
    private fun updateNotificationSwitches() {
        val systemEnabled = NotificationHelper.areNotificationsEnabled(this)
        val appEnabled = NotificationHelper.isNotificationsEnabled(this)
        
        // Master switch seperti media player - hanya kontrol utama
        masterNotificationSwitch.isChecked = systemEnabled && appEnabled
        
        // Update state of child switches based on master gate
        val masterEnabled = systemEnabled && appEnabled
        updateChildSwitchesState(masterEnabled)
        
        // Update individual preferences only if enabled
        if (masterEnabled) {
            // Each child value is read from its own preference key, and only while the master gate
            // is open.
            registrationNotificationSwitch.isChecked = 
                NotificationHelper.isNotificationTypeEnabled(this, NotificationHelper.registrationNotificationsKey)
            dataCompletionNotificationSwitch.isChecked = 
                NotificationHelper.isNotificationTypeEnabled(this, NotificationHelper.dataCompletionNotificationsKey)
            generalNotificationSwitch.isChecked = 
                NotificationHelper.isNotificationTypeEnabled(this, NotificationHelper.generalNotificationsKey)
        }
    }
    
    /**
     * Only greys the child switches out; their stored per-type preferences are left untouched.
     */
    private fun updateChildSwitchesState(enabled: Boolean) {
        // Child switches hanya bisa diubah kalau master gate enabled
        registrationNotificationSwitch.isEnabled = enabled
        dataCompletionNotificationSwitch.isEnabled = enabled
        generalNotificationSwitch.isEnabled = enabled
    }

    private fun setupButtonListeners() {
        // Each button only opens its dialog, screen or check; none of them changes state here.
        changePasswordButton.setOnClickListener { showChangePasswordDialog() }
        
        notificationSettingsButton.setOnClickListener { 
            NotificationHelper.openNotificationSettings(this)
        }
        
        checkUpdateButton.setOnClickListener { checkForUpdates() }
    }

    /**
     * Builds a fresh dialog on each call, so earlier errors and text do not carry over. Validation
     * happens locally first, and the server request is sent only when every field passes.
     */
    private fun showChangePasswordDialog() {
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_change_password, null)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // Initialize dialog views
        val currentPasswordLayout = dialogView.findViewById<TextInputLayout>(R.id.currentPasswordLayout)
        val newPasswordLayout = dialogView.findViewById<TextInputLayout>(R.id.newPasswordLayout)
        val confirmPasswordLayout = dialogView.findViewById<TextInputLayout>(R.id.confirmPasswordLayout)
        
        val currentPasswordEditText = dialogView.findViewById<TextInputEditText>(R.id.currentPasswordEditText)
        val newPasswordEditText = dialogView.findViewById<TextInputEditText>(R.id.newPasswordEditText)
        val confirmPasswordEditText = dialogView.findViewById<TextInputEditText>(R.id.confirmPasswordEditText)
        
        val cancelButton = dialogView.findViewById<Button>(R.id.cancelButton)
        val saveButton = dialogView.findViewById<Button>(R.id.saveButton)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBar)
        val buttonContainer = dialogView.findViewById<LinearLayout>(R.id.buttonContainer)

        // Setup button listeners
        cancelButton.setOnClickListener { dialog.dismiss() }

        // Every field is checked before returning, so all failing fields show their messages
        // together rather than one at a time.
        saveButton.setOnClickListener {
            // Clear previous errors
            currentPasswordLayout.error = null
            newPasswordLayout.error = null
            confirmPasswordLayout.error = null
            
            // The values are trimmed, and the trimmed values are both validated and sent. So "
            // abc  " counts as three characters.
            val currentPassword = currentPasswordEditText.text.toString().trim()
            val newPassword = newPasswordEditText.text.toString().trim()
            val confirmPassword = confirmPasswordEditText.text.toString().trim()

            // Validate input
            var hasError = false
            
            if (currentPassword.isEmpty()) {
                currentPasswordLayout.error = "Kata sandi saat ini tidak boleh kosong"
                hasError = true
            }
            
            if (newPassword.isEmpty()) {
                newPasswordLayout.error = "Kata sandi baru tidak boleh kosong"
                hasError = true
            } else if (newPassword.length < 8) {
                newPasswordLayout.error = "Kata sandi minimal 8 karakter"
                hasError = true
            }
            
            if (confirmPassword.isEmpty()) {
                confirmPasswordLayout.error = "Konfirmasi kata sandi tidak boleh kosong"
                hasError = true
            } else if (newPassword != confirmPassword) {
                confirmPasswordLayout.error = "Konfirmasi kata sandi tidak cocok"
                hasError = true
            }

            if (hasError) return@setOnClickListener

            // Show loading state
            progressBar.visibility = View.VISIBLE
            buttonContainer.visibility = View.GONE

            // Make API call
            lifecycleScope.launch {
                // A suspend call inside lifecycleScope; it is cancelled if the activity is
                // destroyed first, and then none of the UI updates below run.
                val result = passwordRepository.changePassword(
                    currentPassword = currentPassword,
                    newPassword = newPassword,
                    confirmPassword = confirmPassword
                )

                // Hide loading state
                progressBar.visibility = View.GONE
                // The loading state is undone before branching, so after a failure the buttons are
                // back and the user can fix the fields and retry.
                buttonContainer.visibility = View.VISIBLE

                if (result.isSuccess) {
                    val message = result.getOrNull()

                    // The dialog closes only on success; on failure it stays open so the field
                    // errors stay visible.
                    dialog.dismiss()

                    // Show success message
                    Toast.makeText(
                        this@SettingsActivity,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // The failure message may hold a JSON body or plain text; the fixed text
                    // stands in when there is no exception message.
                    val errorMessage = result.exceptionOrNull()?.message ?: "Gagal mengubah kata sandi"
                    
                    // Parse JSON error response
                    try {
                        // Text that is not a JSON object makes this constructor throw, which sends
                        // control to the keyword matching in the catch block.
                        val jsonError = JSONObject(errorMessage)
                        
                        // Try to get specific field errors
                        val errors = jsonError.optJSONObject("errors")
                        // Each field uses only the first message in its array. For example,
                        // {"errors":{"password":["too short"]}} puts "too short" on the
                        // new-password field and leaves the other two null.
                        val currentPasswordError = errors?.optJSONArray("current_password")?.optString(0)
                        val passwordError = errors?.optJSONArray("password")?.optString(0)
                        val passwordConfirmationError = errors?.optJSONArray("password_confirmation")?.optString(0)
                        
                        // Show field-specific errors
                        if (!currentPasswordError.isNullOrEmpty()) {
                            currentPasswordLayout.error = currentPasswordError
                        }
                        if (!passwordError.isNullOrEmpty()) {
                            newPasswordLayout.error = passwordError
                        }
                        if (!passwordConfirmationError.isNullOrEmpty()) {
                            confirmPasswordLayout.error = passwordConfirmationError
                        }
                        
                        // If no field errors, show general message
                        if (currentPasswordError == null && 
                            passwordError == null && 
                            passwordConfirmationError == null) {
                            // For example, {"message":"Unauthenticated"} has no "errors" object,
                            // so "Unauthenticated" is shown on the new-password field.
                            val generalMessage = jsonError.optString("message", "Gagal mengubah kata sandi")
                            // Show as a general error on new password field
                            newPasswordLayout.error = generalMessage
                        }
                    } catch (e: Exception) {
                        // If JSON parsing fails, show the raw error message
                        // Try to map common error keywords to specific fields
                        when {
                            // The order matters: "current_password" and "password_confirmation"
                            // both contain "password", so they must be tested before the plain
                            // "password" case.
                            errorMessage.contains("current_password") -> {
                                currentPasswordLayout.error = errorMessage
                            }
                            errorMessage.contains("password_confirmation") -> {
                                confirmPasswordLayout.error = errorMessage
                            }
                            errorMessage.contains("password") -> {
                                newPasswordLayout.error = errorMessage
                            }
                            else -> {
                                // Show general error on the new password field
                                newPasswordLayout.error = errorMessage
                            }
                        }
                    }
                }
            }
        }

        // The dialog is shown only after all the listeners are attached.
        dialog.show()
    }

    private fun displayAppVersion() {
        try {
            // Flag 0 asks for basic package data only; a missing package falls into the catch
            // block below.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            appVersionText.text = "Versi $versionName"
        } catch (e: PackageManager.NameNotFoundException) {
            appVersionText.text = "Versi tidak diketahui"
        }
    }
    
    /**
     * A null result stands for a failed check. A non-null result is split on updateAvailable into
     * opening the update screen or telling the user the app is current.
     */
    private fun checkForUpdates() {
        Toast.makeText(this, "Memeriksa pembaruan...", Toast.LENGTH_SHORT).show()
        
        lifecycleScope.launch {
            val updateInfo = updateManager.checkForUpdate()
            
            if (updateInfo != null) {
                if (updateInfo.updateAvailable) {
                    showUpdateAvailableDialog(updateInfo)
                } else {
                    Toast.makeText(this@SettingsActivity, "Aplikasi Anda sudah versi terbaru", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this@SettingsActivity, "Gagal memeriksa pembaruan. Coba lagi nanti.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * UpdateActivity is opened with these extra keys, so whatever reads them must use the same
     * strings. A response without version data opens nothing and shows no message.
     */
    private fun showUpdateAvailableDialog(updateInfo: UpdateCheckResponse) {
        // Open UpdateActivity with update information
        val version = updateInfo.version
        if (version != null) {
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
    
    /**
     * From API 33 (TIRAMISU), POST_NOTIFICATIONS is a runtime permission. If it is already
     * granted, only the switches are refreshed. Below API 33 there is no such permission to
     * request, so the system settings are opened and onResume refreshes the switches on return.
     */
    private fun requestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != 
                PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                updateNotificationSwitches()
            }
        } else {
            // For older versions, open settings
            NotificationHelper.openNotificationSettings(this)
        }
    }
    
    /**
     * Shown only from the permission callback when the request is denied; it offers the system
     * settings as the remaining route.
     */
    private fun showNotificationPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle("Izin Notifikasi Diperlukan")
            .setMessage("Untuk menerima notifikasi, Anda perlu memberikan izin notifikasi di pengaturan aplikasi.")
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                NotificationHelper.openNotificationSettings(this)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Makes the toolbar's up arrow act like the back button, so it returns to the previous screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

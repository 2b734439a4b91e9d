/*
 * Shows the signed-in user's profile hub. It has a name and email header, a profile picture, menu
 * cards that open other screens, a manual update check and logout. onCreate binds views and wires
 * bottom navigation, then calls fetchUserData before setupClickListeners. fetchUserData draws the
 * cached user at once, fetches a fresh user into currentUser, and only then chains to
 * fetchExtendedProfileData. Both the success and failure paths of that call redraw the header from
 * currentUser. Logout wipes session, token, preferences, notifications and form data, then
 * restarts at the login screen in a fresh task.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.models.UpdateCheckResponse
import com.alrezo.sinoman.api.models.User
import com.alrezo.sinoman.api.repository.AuthRepository
import com.alrezo.sinoman.api.repository.ProfileRepository
import com.alrezo.sinoman.model.Notification
import com.alrezo.sinoman.utils.AppUpdateManager
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.launch

class BeforeProfileActivity : AppCompatActivity() {
    
    // UI elements
    private lateinit var profileImageView: CircleImageView
    private lateinit var userNameTextView: TextView
    private lateinit var userEmailTextView: TextView
    private lateinit var editProfileButton: Button
    private lateinit var bottomNavigation: BottomNavigationView
    
    // Menu cards
    private lateinit var profileCard: CardView
    private lateinit var userGuideCard: CardView
    private lateinit var helpCard: CardView
    private lateinit var settingsCard: CardView
    private lateinit var aboutCard: CardView
    private lateinit var updateCard: CardView
    private lateinit var logoutCard: CardView
    
    // Data repositories
    private lateinit var authRepository: AuthRepository
    private lateinit var profileRepository: ProfileRepository
    
    // Current user data
    private var currentUser: User? = null
    /**
     * Overwritten with the displayed name on every updateUIWithUserData call, whether the user
     * came from cache or from the API.
     */
    private var originalUsername: String = ""

    
    // Tag for logging
    private val TAG = "BeforeProfileActivity"

    /**
     * Views must be bound before fetchUserData, because a cached user is drawn synchronously
     * inside that call. Listeners come last, so no card reacts before every lateinit field is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_before_profile)
        
        // Initialize repositories
        authRepository = AuthRepository(this)
        // Both repositories take this activity as their context and are created before any fetch
        // uses them.
        profileRepository = ProfileRepository(this)
        
        // Initialize UI elements
        profileImageView = findViewById(R.id.profileImageView)
        userNameTextView = findViewById(R.id.userNameTextView)
        userEmailTextView = findViewById(R.id.userEmailTextView)
        editProfileButton = findViewById(R.id.editProfileButton)
        bottomNavigation = findViewById(R.id.bottomNavigation)
        
        // Initialize menu cards
        profileCard = findViewById(R.id.profileCard)
        userGuideCard = findViewById(R.id.userGuideCard)
        helpCard = findViewById(R.id.helpCard)
        settingsCard = findViewById(R.id.settingsCard)
        aboutCard = findViewById(R.id.aboutCard)
        updateCard = findViewById(R.id.updateCard)
        logoutCard = findViewById(R.id.logoutCard)
        
        // Setup toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Profil"
        
        // Set the Profile nav item as selected
        bottomNavigation.selectedItemId = R.id.nav_profile
        
        // Setup bottom navigation
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // selectedItemId is set before this listener is registered, so the initial
                // selection triggers no navigation. Each other tab starts its screen and finishes
                // this one, so tabs do not pile up on the back stack. Returning true marks the
                // tapped item as selected.
                R.id.nav_home -> {
                    val intent = Intent(this, DashboardActivity::class.java)
                    startActivity(intent)
                    finish()
                    true
                }
                R.id.nav_notifications -> {
                    val intent = Intent(this, NotificationsActivity::class.java)
                    startActivity(intent)
                    finish()
                    true
                }
                R.id.nav_form -> {
                    // Determine which form page to show based on the saved submission flag
                    val sharedPref = getSharedPreferences("user_prefs", MODE_PRIVATE)
                    // A missing key reads as false. After logout the preferences are cleared, so
                    // the next user is sent to FormActivity until the flag is written again.
                    val hasSubmittedApplication = sharedPref.getBoolean("has_submitted_application", false)
                    
                    val intent = if (hasSubmittedApplication) {
                        // User already submitted application, show FormPage2
                        Intent(this, FormPage2Activity::class.java)
                    } else {
                        // Not submitted yet, show FormActivity
                        Intent(this, FormActivity::class.java)
                    }
                    startActivity(intent)
                    finish()
                    true
                }
                R.id.nav_help -> {
                    val intent = Intent(this, HelpActivity::class.java)
                    startActivity(intent)
                    finish()
                    true
                }
                // Reselecting the current tab is accepted without starting anything.
                R.id.nav_profile -> {
                    // Already on Profile page
                    true
                }
                else -> false
            }
        }
        
        // Fetch user data
        fetchUserData()
        
        // Setup click listeners
        setupClickListeners()
    }
    
    /**
     * Two-stage load: the cache gives an immediate header, and the network result replaces it
     * later. If the cache is null, the header keeps its layout defaults until the API answers. If
     * the API fails, the cached values stay on screen and the extended fetch is never started.
     */
    private fun fetchUserData() {
        // Get cached user data first for immediate display
        val cachedUser = authRepository.getCachedUser()
        cachedUser?.let {
            updateUIWithUserData(it)
        }
        
        // Then fetch fresh data from API
        lifecycleScope.launch {
            try {
                // Failures come back either as a failed Result, handled by fold, or as a thrown
                // exception, handled by the catch below. Both paths log the error and show a toast
                // with its message.
                val profileResult = authRepository.getUserProfile()
                
                profileResult.fold(
                    onSuccess = { user ->
                        Log.d(TAG, "User profile fetched successfully: ${user.name}")
                        currentUser = user
                        
                        // Fetch extended profile data (including profile image)
                        fetchExtendedProfileData(user.id)
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Failed to fetch user profile: ${error.message}")
                        Toast.makeText(
                            this@BeforeProfileActivity, 
                            "Gagal memuat profil: ${error.message}", 
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching user profile: ${e.message}")
                Toast.makeText(
                    this@BeforeProfileActivity,
                    "Error: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    
    /**
     * Runs in its own coroutine and depends on currentUser having been set just before it is
     * called. All three outcomes (success, failed Result, exception) end by redrawing the header
     * from currentUser, so a broken extended call never blanks the basic data.
     */
    private fun fetchExtendedProfileData(userId: Int) {
        lifecycleScope.launch {
            try {
                val profileResult = profileRepository.getExtendedProfileData(userId)
                
                profileResult.fold(
                    onSuccess = { profileData ->
                        // Update profile image if available
                        val imageUrl = profileData.profileImageUrl
                        if (imageUrl != null && imageUrl.isNotEmpty()) {
                            // A null or empty URL skips loading, so the image view keeps whatever
                            // it already shows.
                            loadProfileImage(imageUrl)
                        }
                        
                        // Update UI with complete data
                        currentUser?.let { updateUIWithUserData(it) }
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Failed to fetch extended profile data: ${error.message}")
                        // Still update UI with basic user data
                        currentUser?.let { updateUIWithUserData(it) }
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching extended profile data: ${e.message}")
                // Still update UI with basic user data
                currentUser?.let { updateUIWithUserData(it) }
            }
        }
    }
    
    /**
     * Shared by the cache path and both fresh paths. Only name and email are written here; the
     * picture is handled separately by loadProfileImage.
     */
    private fun updateUIWithUserData(user: User) {
        // Store original username
        originalUsername = user.name
        
        // Update user info text views
        userNameTextView.text = user.name
        userEmailTextView.text = user.email
    }
    
    /**
     * Glide.with(this) ties the request to this activity's lifecycle. The same profile icon serves
     * as placeholder while loading and as fallback when the load fails.
     */
    private fun loadProfileImage(imageUrl: String) {
        // Log the image URL
        Log.d(TAG, "Would load profile image from: $imageUrl")
        
        // Use Glide to load the image
        Glide.with(this)
            .load(imageUrl)
            .placeholder(R.drawable.ic_nav_profile)
            .error(R.drawable.ic_nav_profile)
            .into(profileImageView)
    }
    
    /**
     * None of these handlers call finish(), unlike the bottom navigation. Pressing back from the
     * opened screen therefore returns here. The edit button and the profile card both open
     * ProfileActivity.
     */
    private fun setupClickListeners() {
        // Edit profile button
        editProfileButton.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            startActivity(intent)
        }
        
        // Menu cards
        profileCard.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            startActivity(intent)
        }
        
        userGuideCard.setOnClickListener {
            val intent = Intent(this, UserGuideActivity::class.java)
            startActivity(intent)
        }
        
        helpCard.setOnClickListener {
            val intent = Intent(this, HelpActivity::class.java)
            startActivity(intent)
        }
        
        settingsCard.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }
        
        aboutCard.setOnClickListener {
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
        }
        
        updateCard.setOnClickListener {
            // Check for updates using the AppUpdateManager
            checkForUpdates()
        }
        
        logoutCard.setOnClickListener {
            showLogoutConfirmationDialog()
        }
    }
    
    /**
     * Check for app updates
     */
    private fun checkForUpdates() {
        // A null response is treated as a failed check. A non-null response with updateAvailable
        // false means the app is current. Only updateAvailable true opens the update screen.
        val updateManager = AppUpdateManager(this)
        
        // Show loading toast
        Toast.makeText(this, "Memeriksa pembaruan...", Toast.LENGTH_SHORT).show()
        
        lifecycleScope.launch {
            val updateResponse = updateManager.checkForUpdate()
            
            if (updateResponse != null) {
                if (updateResponse.updateAvailable) {
                    // Update is available
                    showUpdateAvailableDialog(updateResponse)
                } else {
                    // No update available
                    Toast.makeText(this@BeforeProfileActivity, "Aplikasi Anda sudah versi terbaru", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Failed to check for updates
                Toast.makeText(this@BeforeProfileActivity, "Gagal memeriksa pembaruan. Coba lagi nanti.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Open the update screen when an update is available
     */
    internal fun showUpdateAvailableDialog(updateInfo: UpdateCheckResponse) {
        // If the response carries no version object, this returns without starting a screen or
        // showing any message.
        val version = updateInfo.version ?: return
        
        // UpdateActivity reads these extras: the version fields plus the response-level mandatory
        // flag.
        val intent = Intent(this, UpdateActivity::class.java).apply {
            putExtra("version_code", version.versionCode)
            putExtra("version_name", version.versionName)
            putExtra("release_notes", version.releaseNotes)
            putExtra("download_url", version.downloadUrl)
            putExtra("is_mandatory", updateInfo.isMandatory)
        }
        startActivity(intent)
    }
    
    /**
     * Only the positive button runs logout. The negative button has no listener and just dismisses
     * the dialog.
     */
    private fun showLogoutConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi Keluar")
            .setMessage("Apakah Anda yakin ingin keluar dari aplikasi?")
            .setPositiveButton("Ya") { _, _ ->
                logout()
            }
            .setNegativeButton("Tidak", null)
            .show()
    }
    
    /**
     * Clears every layer of user state before leaving: the session, then the shared token, then
     * preferences, notifications and form data. Only then does it start the login screen, so the
     * next user starts with none of the previous user's data.
     */
    private fun logout() {
        // Use SessionManager to clear session
        val sessionManager = (application as SinomanApplication).sessionManager
        sessionManager.clearSession()
        
        // Clear centralized token manager
        TokenManager.clearToken()
        
        // Clear user prefs with specific keys
        val sharedPref = getSharedPreferences("user_prefs", MODE_PRIVATE)
        // On apply, the editor performs clear before the other edits, whatever their order in the
        // chain. The file therefore ends up holding only is_logged_in set to false. The removals
        // of the listed keys are covered by that clear.
        sharedPref.edit()
            .remove("has_submitted_application")
            .remove("verification_status")
            .remove("id_pendaftaran")
            .remove("location_kabupaten")
            .remove("form_score")
            .remove("assistance_type")
            .remove("personal_data_completed")
            .remove("reminders_prefs")
            .remove("dismissed_reminders")
            .clear()
            .putBoolean("is_logged_in", false)
            .apply()
        
        // Clear notifications from previous user
        Notification.clearAllNotifications(this)

        // Clear form data
        FormData.clear(this)
        
        // Navigate to login screen and clear activity stack
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK discards the whole existing task, so back from the login screen
        // cannot reach this profile or any earlier screen. finish() ends this instance as well.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}

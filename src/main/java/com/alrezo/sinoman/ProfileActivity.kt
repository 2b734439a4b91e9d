/*
 * Fills the fields from the cached user once in onCreate. Text and photo are then sent in two
 * separate ProfileRepository calls. Each call runs in lifecycleScope with both buttons disabled by
 * showLoading and, on success, writes its result into SinomanApplication's sessionManager. The
 * photo goes from the system picker started with IMAGE_REQUEST_CODE, through onActivityResult, to
 * a copy in the cache directory. That copy is uploaded as a multipart part and the new photo is
 * then shown through loadProfileImage. A failure on either path only enables the buttons again and
 * shows a toast, leaving the cached user as it was.
 */
package com.alrezo.sinoman

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.alrezo.sinoman.api.models.ProfileUpdateRequest
import com.alrezo.sinoman.api.repository.AuthRepository
import com.alrezo.sinoman.api.repository.ProfileRepository
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Edits the name, phone and about text of the signed-in user and changes the profile photo.
 */
class ProfileActivity : AppCompatActivity() {

    /**
     * Created in onCreate and shared by the save path and the upload path.
     */
    private lateinit var profileRepository: ProfileRepository
    private lateinit var profileImageView: ImageView
    private lateinit var nameEditText: TextInputEditText
    private lateinit var emailEditText: TextInputEditText
    private lateinit var phoneEditText: TextInputEditText
    private lateinit var aboutMeEditText: TextInputEditText
    private lateinit var changePhotoButton: Button
    private lateinit var saveButton: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Matched in onActivityResult to tell the picker's result apart from any other.
     */
    private val IMAGE_REQUEST_CODE = 4001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        profileRepository = ProfileRepository(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Edit Profil"

        profileImageView = findViewById(R.id.profileImageView)
        nameEditText = findViewById(R.id.nameEditText)
        emailEditText = findViewById(R.id.emailEditText)
        phoneEditText = findViewById(R.id.phoneEditText)
        aboutMeEditText = findViewById(R.id.aboutMeEditText)
        changePhotoButton = findViewById(R.id.changePhotoButton)
        saveButton = findViewById(R.id.saveButton)
        progressBar = findViewById(R.id.progressBar)

        // The email is shown but not editable.
        AuthRepository(this).getCachedUser()?.let { user ->
            nameEditText.setText(user.name)
            emailEditText.setText(user.email)
            phoneEditText.setText(user.phone)
            aboutMeEditText.setText(user.about_me)
            // With no stored URL, Glide is not called and the layout's default image stays.
            if (!user.profile_image.isNullOrEmpty()) {
                loadProfileImage(user.profile_image)
            }
        }

        changePhotoButton.setOnClickListener {
            // ACTION_GET_CONTENT with an image type lets the user choose an image from any app
            // that offers one.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
            }
            startActivityForResult(intent, IMAGE_REQUEST_CODE)
        }

        saveButton.setOnClickListener {
            saveProfile()
        }
    }

    /**
     * Name, phone and about text are trimmed and sent together; the email is not part of the
     * request.
     */
    private fun saveProfile() {
        // image stays null: the photo goes through uploadProfileImage.
        val request = ProfileUpdateRequest(
            about = aboutMeEditText.text.toString().trim(),
            name = nameEditText.text.toString().trim(),
            phone = phoneEditText.text.toString().trim()
        )

        showLoading(true)

        // Tied to the activity's lifecycle, so the toast and the cache update are skipped if the
        // screen is destroyed first.
        lifecycleScope.launch {
            profileRepository.updateProfile(request).fold(
                onSuccess = { response ->
                    showLoading(false)
                    // Keeps the cached user in step, so other screens show the new data.
                    (application as SinomanApplication).sessionManager.updateUserData(response.user)
                    Toast.makeText(this@ProfileActivity, "Profil berhasil diperbarui", Toast.LENGTH_SHORT).show()
                },
                onFailure = { error ->
                    showLoading(false)
                    Toast.makeText(
                        this@ProfileActivity,
                        error.message ?: "Gagal memperbarui profil",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick comes back with a different result code, and a result without a URI is
        // ignored, so nothing is uploaded in either case.
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                uploadProfileImage(uri)
            }
        }
    }

    private fun uploadProfileImage(uri: Uri) {
        showLoading(true)

        lifecycleScope.launch {
            // The fixed name means each upload overwrites the previous copy in the cache
            // directory.
            val file = File(cacheDir, "profile_image.jpg")
            // The picked content is copied to a real file because asRequestBody reads from a File;
            // use closes both streams even if copying throws.
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
            val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
            // The part is sent under the form field name image, with the cache file's name as its
            // filename.
            val imagePart = MultipartBody.Part.createFormData("image", file.name, requestFile)

            profileRepository.uploadProfileImage(imagePart).fold(
                onSuccess = { imageUrl ->
                    showLoading(false)
                    // Keeps the new photo in the cached user, as saveProfile keeps the updated user.
                    val sessionManager = (application as SinomanApplication).sessionManager
                    sessionManager.getUser()?.let { sessionManager.updateUserData(it.copy(profile_image = imageUrl)) }
                    loadProfileImage(imageUrl)
                    Toast.makeText(this@ProfileActivity, "Foto profil berhasil diperbarui", Toast.LENGTH_SHORT).show()
                },
                onFailure = { error ->
                    showLoading(false)
                    Toast.makeText(
                        this@ProfileActivity,
                        error.message ?: "Gagal mengunggah foto",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            )
        }
    }

    /**
     * The profile icon shows while the image loads and again if the load fails.
     */
    private fun loadProfileImage(imageUrl: String) {
        Glide.with(this)
            .load(imageUrl)
            .placeholder(R.drawable.ic_nav_profile)
            .error(R.drawable.ic_nav_profile)
            .into(profileImageView)
    }

    /**
     * Both buttons are disabled together, so no save or upload can start while a request is
     * running.
     */
    private fun showLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        saveButton.isEnabled = !isLoading
        changePhotoButton.isEnabled = !isLoading
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Runs a two-step password recovery screen: the user first enters an email to request a reset
 * code, then enters that code and a new password twice. Both steps sit in one layout as two
 * panels, and showRequestCodeStep and showResetPasswordStep switch which panel is visible. Each
 * step checks its input locally, swaps its button for a progress bar, and calls PasswordRepository
 * inside lifecycleScope. The returned Result is then turned into field errors, toasts or closing
 * the screen. The email accepted in step one is kept in currentEmail, and both the reset call and
 * the resend action use it.
 */
package com.alrezo.sinoman

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alrezo.sinoman.api.repository.PasswordRepository

import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var passwordRepository: PasswordRepository

    // Request Code UI Components
    private lateinit var requestCodeLayout: ConstraintLayout
    private lateinit var emailInputLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var requestCodeButton: Button
    private lateinit var requestCodeProgressBar: ProgressBar
    private lateinit var backToLoginButton: TextView

    // Reset Password UI Components
    private lateinit var resetPasswordLayout: ConstraintLayout
    private lateinit var resetCodeInputLayout: TextInputLayout
    private lateinit var resetCodeEditText: TextInputEditText
    private lateinit var newPasswordInputLayout: TextInputLayout
    private lateinit var newPasswordEditText: TextInputEditText
    private lateinit var confirmPasswordInputLayout: TextInputLayout
    private lateinit var confirmPasswordEditText: TextInputEditText
    private lateinit var resetPasswordButton: Button
    private lateinit var resetPasswordProgressBar: ProgressBar
    private lateinit var resendCodeButton: TextView

    // State
    private var currentEmail: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        // Built before any listener is attached, so a click can never reach an uninitialized
        // repository.
        passwordRepository = PasswordRepository(this)

        // Setup toolbar
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The up arrow shown here is handled in onSupportNavigateUp.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Lupa Kata Sandi"

        // Views must be bound before listeners are attached to them. Reversing these calls would
        // throw on the first lateinit access.
        initializeViews()
        setupButtonListeners()
    }

    /**
     * Binds every view and then shows the request panel, so each run of onCreate starts on step
     * one.
     */
    private fun initializeViews() {
        // Request Code Layout
        requestCodeLayout = findViewById(R.id.requestCodeLayout)
        emailInputLayout = findViewById(R.id.emailInputLayout)
        emailEditText = findViewById(R.id.emailEditText)
        requestCodeButton = findViewById(R.id.requestCodeButton)
        requestCodeProgressBar = findViewById(R.id.requestCodeProgressBar)
        backToLoginButton = findViewById(R.id.backToLoginButton)

        // Reset Password Layout
        resetPasswordLayout = findViewById(R.id.resetPasswordLayout)
        resetCodeInputLayout = findViewById(R.id.resetCodeInputLayout)
        resetCodeEditText = findViewById(R.id.resetCodeEditText)
        newPasswordInputLayout = findViewById(R.id.newPasswordInputLayout)
        newPasswordEditText = findViewById(R.id.newPasswordEditText)
        confirmPasswordInputLayout = findViewById(R.id.confirmPasswordInputLayout)
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText)
        resetPasswordButton = findViewById(R.id.resetPasswordButton)
        resetPasswordProgressBar = findViewById(R.id.resetPasswordProgressBar)
        resendCodeButton = findViewById(R.id.resendCodeButton)

        // Set initial state - show request code layout
        showRequestCodeStep()
    }

    private fun setupButtonListeners() {
        // Request Code Button
        requestCodeButton.setOnClickListener {
            requestResetCode()
        }

        // Back to Login
        backToLoginButton.setOnClickListener {
            finish()
        }

        // Reset Password Button
        resetPasswordButton.setOnClickListener {
            resetPassword()
        }

        // Resend Code
        resendCodeButton.setOnClickListener {
            // Goes back to step one and overwrites any edit in the email field with currentEmail.
            // It then repeats the request at once, and a success shows the reset panel again.
            showRequestCodeStep()
            emailEditText.setText(currentEmail)
            requestResetCode()
        }
    }

    private fun requestResetCode() {
        // Clear previous errors
        emailInputLayout.error = null

        val email = emailEditText.text.toString().trim()

        // Validate email
        if (email.isEmpty()) {
            emailInputLayout.error = "Email tidak boleh kosong"
            return
        }

        currentEmail = email

        // Show progress
        requestCodeProgressBar.visibility = View.VISIBLE
        // Hiding the button while the call runs stops a second tap from starting a parallel
        // request.
        requestCodeButton.visibility = View.GONE

        // Call API
        lifecycleScope.launch {
            // Suspends until the repository answers. lifecycleScope runs on the main thread, so
            // the view updates below are allowed, and it cancels the coroutine when the activity
            // is destroyed.
            val result = passwordRepository.requestPasswordReset(email)

            // Hide progress
            requestCodeProgressBar.visibility = View.GONE
            // The button comes back before branching, so every outcome leaves it usable again.
            requestCodeButton.visibility = View.VISIBLE

            result.fold(
                onSuccess = { response ->
                    // Parse response for admin notification
                    try {
                        // The success payload is a string that is parsed as JSON. For example,
                        // {"message":"Code sent","is_admin":false} shows "Code sent" and opens the
                        // reset panel. Missing keys fall back to an empty message and false.
                        val responseJson = JSONObject(response)
                        val message = responseJson.optString("message", "")
                        val isAdmin = responseJson.optBoolean("is_admin", false)

                        // When is_admin is true, no code is expected: the activity closes instead
                        // of moving to step two.
                        if (isAdmin) {
                            // Admin account - password direset otomatis
                            Toast.makeText(
                                this@ForgotPasswordActivity,
                                "Password admin berhasil direset ke default. Silakan login dengan password baru.",
                                Toast.LENGTH_LONG
                            ).show()

                            // Log for debugging
                            Log.d("ForgotPasswordActivity",
                                "Password di-reset ke default")

                            // Tutup activity dan kembali ke login
                            finish()
                        } else {
                            // User biasa - skenario normal OTP
                            Toast.makeText(
                                this@ForgotPasswordActivity,
                                message,
                                Toast.LENGTH_SHORT
                            ).show()
                            showResetPasswordStep()
                        }
                    } catch (e: JSONException) {
                        // Jika bukan JSON, tampilkan pesan seperti biasa
                        // Check juga untuk keyword admin dalam string response
                        if (response.contains("admin", ignoreCase = true) ||
                            response.contains("otomatis", ignoreCase = true) ||
                            response.contains("default", ignoreCase = true)) {
                            // Jika admin, langsung tutup
                            Toast.makeText(
                                this@ForgotPasswordActivity,
                                "Password admin berhasil direset ke default. Silakan login dengan password baru.",
                                Toast.LENGTH_LONG
                            ).show()

                            // This branch runs only when the body is not valid JSON. A
                            // case-insensitive match on any of the three keywords takes the same
                            // exit as the admin JSON path. For example, plain text containing
                            // "Default" closes the screen, while any other text is toasted and
                            // opens the code step.
                            Log.d("ForgotPasswordActivity",
                                "Password di-reset oleh admin ke default")

                            finish()
                        } else {
                            // User biasa
                            Toast.makeText(
                                this@ForgotPasswordActivity,
                                response,
                                Toast.LENGTH_SHORT
                            ).show()
                            showResetPasswordStep()
                        }
                    }
                },
                onFailure = { error ->
                    val errorMessage = error.message ?: "Gagal mengirim kode reset"

                    // Show error in appropriate field
                    when {
                        // The match is case-sensitive. "Invalid email" is shown under the email
                        // field, but "Email not found" goes to a toast.
                        errorMessage.contains("email") -> emailInputLayout.error = errorMessage
                        else -> Toast.makeText(
                            this@ForgotPasswordActivity,
                            errorMessage,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
        }
    }

    /**
     * Runs every check before returning, so all faulty fields are marked in one pass rather than
     * stopping at the first one.
     */
    private fun resetPassword() {
        // Clear previous errors
        resetCodeInputLayout.error = null
        newPasswordInputLayout.error = null
        confirmPasswordInputLayout.error = null

        // All three values are trimmed, so spaces around a password are removed before the length
        // and match checks and before sending.
        val resetCode = resetCodeEditText.text.toString().trim()
        val newPassword = newPasswordEditText.text.toString().trim()
        val confirmPassword = confirmPasswordEditText.text.toString().trim()

        var hasError = false

        // Validate reset code
        if (resetCode.isEmpty()) {
            resetCodeInputLayout.error = "Kode reset tidak boleh kosong"
            hasError = true
        } else if (resetCode.length != 6) {
            resetCodeInputLayout.error = "Kode reset harus 6 digit"
            hasError = true
        }

        // Validate new password
        if (newPassword.isEmpty()) {
            newPasswordInputLayout.error = "Kata sandi baru tidak boleh kosong"
            hasError = true
        } else if (newPassword.length < 8) {
            newPasswordInputLayout.error = "Kata sandi minimal 8 karakter"
            hasError = true
        }

        // Validate confirm password
        if (confirmPassword.isEmpty()) {
            confirmPasswordInputLayout.error = "Konfirmasi kata sandi tidak boleh kosong"
            hasError = true
        } else if (newPassword != confirmPassword) {
            confirmPasswordInputLayout.error = "Konfirmasi kata sandi tidak cocok"
            hasError = true
        }

        // One or more errors stops the flow here, and nothing is sent to the repository.
        if (hasError) {
            return
        }

        // Show progress
        resetPasswordProgressBar.visibility = View.VISIBLE
        // The button is hidden while the request runs, the same guard against double submission as
        // in step one.
        resetPasswordButton.visibility = View.GONE

        // Call API
        lifecycleScope.launch {
            // Combines the email kept from step one with this step's input. The confirmation is
            // also sent, not just the new password.
            val result = passwordRepository.resetPassword(
                currentEmail,
                resetCode,
                newPassword,
                confirmPassword
            )

            // Hide progress
            resetPasswordProgressBar.visibility = View.GONE
            resetPasswordButton.visibility = View.VISIBLE

            // On success the server message is toasted and the activity finishes, returning to
            // whatever screen opened it.
            result.fold(
                onSuccess = { message ->
                    Toast.makeText(
                        this@ForgotPasswordActivity,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()

                    // Return to login screen
                    finish()
                },
                onFailure = { error ->
                    val errorMessage = error.message ?: "Gagal mengatur ulang kata sandi"

                    // Show error in appropriate field
                    when {
                        // "reset_code" is tested before "password", so a message containing both
                        // goes to the code field. Both tests are case-sensitive, and any other
                        // text becomes a toast.
                        errorMessage.contains("reset_code") -> resetCodeInputLayout.error = errorMessage
                        errorMessage.contains("password") -> newPasswordInputLayout.error = errorMessage
                        else -> Toast.makeText(
                            this@ForgotPasswordActivity,
                            errorMessage,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
        }
    }

    /**
     * The two panel methods always set opposite visibilities, so exactly one panel is shown.
     */
    private fun showRequestCodeStep() {
        requestCodeLayout.visibility = View.VISIBLE
        resetPasswordLayout.visibility = View.GONE
    }

    private fun showResetPasswordStep() {
        requestCodeLayout.visibility = View.GONE
        resetPasswordLayout.visibility = View.VISIBLE
    }

    /**
     * Sends the toolbar up arrow through the normal back handling. Returning true tells the
     * toolbar the navigation was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

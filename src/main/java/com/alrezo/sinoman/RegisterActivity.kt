/*
 * A click reads all five fields, trims the three text fields and passes everything to
 * AuthRepository.register inside lifecycleScope, with showLoading disabling the button. On success
 * it opens EmailVerificationActivity with the email from the returned user and finishes this
 * screen. On failure it only enables the button again and shows the message. The login link just
 * finishes, returning to the screen below.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.alrezo.sinoman.api.repository.AuthRepository
import kotlinx.coroutines.launch

/**
 * Creates an account through AuthRepository.register, which saves the session, and then asks for
 * the code sent to the email in EmailVerificationActivity.
 */
class RegisterActivity : AppCompatActivity() {

    private lateinit var authRepository: AuthRepository
    private lateinit var nameEditText: TextInputEditText
    private lateinit var emailEditText: TextInputEditText
    private lateinit var phoneEditText: TextInputEditText
    private lateinit var passwordEditText: TextInputEditText
    private lateinit var confirmPasswordEditText: TextInputEditText
    private lateinit var registerButton: Button
    private lateinit var loginButton: TextView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // One repository instance serves every registration attempt made from this screen.
        authRepository = AuthRepository(this)

        nameEditText = findViewById(R.id.nameEditText)
        emailEditText = findViewById(R.id.emailEditText)
        phoneEditText = findViewById(R.id.phoneEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText)
        registerButton = findViewById(R.id.registerButton)
        loginButton = findViewById(R.id.loginButton)
        progressBar = findViewById(R.id.progressBar)

        registerButton.setOnClickListener {
            val name = nameEditText.text.toString().trim()
            val email = emailEditText.text.toString().trim()
            val phone = phoneEditText.text.toString().trim()
            // Passwords are not trimmed, so spaces at either end are sent as typed.
            val password = passwordEditText.text.toString()
            val passwordConfirmation = confirmPasswordEditText.text.toString()

            // The server checks the fields; its first error is shown as a toast.
            showLoading(true)

            // Tied to the activity's lifecycle, so no toast or navigation happens once the screen
            // is destroyed.
            lifecycleScope.launch {
                // On success, the email given to the verification screen comes from the returned
                // user, not the typed field. This screen is finished so that going back does not
                // return to the filled form.
                authRepository.register(name, email, phone, password, passwordConfirmation).fold(
                    onSuccess = { user ->
                        showLoading(false)
                        Toast.makeText(
                            this@RegisterActivity,
                            "Pendaftaran berhasil. Silakan verifikasi email Anda.",
                            Toast.LENGTH_SHORT
                        ).show()

                        val intent = Intent(this@RegisterActivity, EmailVerificationActivity::class.java)
                        intent.putExtra("email", user.email)
                        startActivity(intent)
                        finish()
                    },
                    onFailure = { error ->
                        showLoading(false)
                        Toast.makeText(
                            this@RegisterActivity,
                            error.message ?: "Pendaftaran gagal",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                )
            }
        }

        // Started from LoginActivity, which stays underneath.
        loginButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Only the register button is disabled; the login link stays usable while a request runs.
     */
    private fun showLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        registerButton.isEnabled = !isLoading
    }
}

/*
 * Checks both fields on the device, then runs AuthRepository.login inside lifecycleScope while
 * showLoading keeps the button disabled. The returned Result goes one of two ways. On success, the
 * user's role goes to navigateToDashboard, which starts the matching dashboard and finishes this
 * screen. On failure, the button is enabled again and the error shows as a toast; for an
 * unverified account, the verification screen also opens on top. The forgot-password and register
 * buttons only start their screens and leave this one on the back stack.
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
import com.google.android.material.textfield.TextInputLayout
import com.alrezo.sinoman.api.repository.AuthRepository
import kotlinx.coroutines.launch

/**
 * Signs in with email and password, then opens the dashboard that matches the user's role.
 * An account whose email is not verified yet is sent to EmailVerificationActivity.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var authRepository: AuthRepository
    private lateinit var emailInputLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var passwordInputLayout: TextInputLayout
    private lateinit var passwordEditText: TextInputEditText
    private lateinit var loginButton: Button
    private lateinit var forgotPasswordButton: TextView
    private lateinit var registerButton: TextView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Built once for this activity and reused for every login attempt.
        authRepository = AuthRepository(this)

        emailInputLayout = findViewById(R.id.emailInputLayout)
        emailEditText = findViewById(R.id.emailEditText)
        passwordInputLayout = findViewById(R.id.passwordInputLayout)
        passwordEditText = findViewById(R.id.passwordEditText)
        loginButton = findViewById(R.id.loginButton)
        forgotPasswordButton = findViewById(R.id.forgotPasswordButton)
        registerButton = findViewById(R.id.registerButton)
        progressBar = findViewById(R.id.progressBar)

        loginButton.setOnClickListener {
            val email = emailEditText.text.toString().trim()
            val password = passwordEditText.text.toString()

            // Clears the errors from an earlier attempt before checking again, so a corrected
            // field loses its message.
            emailInputLayout.error = null
            passwordInputLayout.error = null

            // Checking stops at the first failure, so with both fields empty only the email error
            // shows. The email is trimmed but the password is not, so spaces in a password are
            // sent as typed.
            if (email.isEmpty()) {
                emailInputLayout.error = "Email tidak boleh kosong"
                return@setOnClickListener
            }
            if (password.isEmpty()) {
                passwordInputLayout.error = "Kata sandi tidak boleh kosong"
                return@setOnClickListener
            }

            // Disabling the button here stops a second request from starting while the first is
            // still running.
            showLoading(true)

            // The coroutine is tied to this activity's lifecycle, so its callbacks do not run once
            // the activity is destroyed.
            lifecycleScope.launch {
                authRepository.login(email, password).fold(
                    onSuccess = { user ->
                        showLoading(false)
                        navigateToDashboard(user.role)
                    },
                    onFailure = { error ->
                        showLoading(false)
                        Toast.makeText(
                            this@LoginActivity,
                            error.message ?: "Login gagal",
                            Toast.LENGTH_SHORT
                        ).show()

                        // AuthRepository.login refuses an unverified account with this message
                        // before it saves any session.
                        if (error.message?.contains("belum diverifikasi") == true) {
                            // This screen is not finished, so going back from verification returns
                            // to the login form.
                            val intent = Intent(this@LoginActivity, EmailVerificationActivity::class.java)
                            // The typed email is passed because a failed login gives no user
                            // object to take it from.
                            intent.putExtra("email", email)
                            startActivity(intent)
                        }
                    }
                )
            }
        }

        // ForgotPasswordActivity only finishes to come back, so this screen stays underneath.
        forgotPasswordButton.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        registerButton.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun showLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        loginButton.isEnabled = !isLoading
    }

    /**
     * Any role other than the three listed, including null, opens DashboardActivity.
     */
    private fun navigateToDashboard(userRole: String?) {
        // Same routing as MainActivity.navigateToDashboard.
        val intent = when (userRole) {
            "lurah", "camat", "dukuh" -> Intent(this, AdminDashboardActivity::class.java)
            else -> Intent(this, DashboardActivity::class.java)
        }
        startActivity(intent)
        // Finishing removes the login screen, so going back from the dashboard does not return
        // here.
        finish()
    }
}

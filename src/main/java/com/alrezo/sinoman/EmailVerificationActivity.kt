/*
 * Accepts a six-character code for the email passed in the launching intent, checks it with
 * AuthRepository, and on success sends the user to the dashboard or the login screen. A 60-second
 * countdown starts on open and after each successful resend, and it keeps the resend button
 * disabled while it runs. Verify and resend calls run as lifecycleScope coroutines, and their
 * Result is folded into a toast plus either navigation or a timer restart. Both showLoading and
 * the timer set the resend button's enabled state, and showLoading uses the countdown text's
 * visibility to tell whether a countdown is running.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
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

class EmailVerificationActivity : AppCompatActivity() {
    private lateinit var authRepository: AuthRepository
    private lateinit var codeEditText: TextInputEditText
    private lateinit var codeInputLayout: TextInputLayout
    /**
     * Passed to CountDownTimer as the total time with a 1000 ms tick interval, so the label counts
     * down about once per second.
     */
    private val COUNTDOWN_TIME: Long = 60000 // 1 minute
    /**
     * Stays null when onCreate returns early on a missing email, which is why onDestroy cancels it
     * through a null-safe call.
     */
    private var countDownTimer: CountDownTimer? = null
    private lateinit var countdownTextView: TextView
    /**
     * Set once in onCreate from the "email" extra and reused for both the verify and resend calls.
     */
    private lateinit var email: String
    private lateinit var instructionsTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var resendButton: Button

    private lateinit var titleTextView: TextView
    private lateinit var verifyButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_verification)

        // Get email from intent
        email = intent.getStringExtra("email") ?: ""
        // A missing extra becomes "" through the elvis operator, so null and empty both end here;
        // the return skips the view lookups and the timer.
        if (email.isEmpty()) {
            Toast.makeText(this, "Email tidak valid", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Initialize repository
        authRepository = AuthRepository(this)

        // Initialize UI elements
        titleTextView = findViewById(R.id.titleTextView)
        instructionsTextView = findViewById(R.id.instructionsTextView)
        codeEditText = findViewById(R.id.codeEditText)
        codeInputLayout = findViewById(R.id.codeInputLayout)
        verifyButton = findViewById(R.id.verifyButton)
        resendButton = findViewById(R.id.resendButton)
        progressBar = findViewById(R.id.progressBar)
        countdownTextView = findViewById(R.id.countdownTextView)

        // Set instructions text with the user's email
        instructionsTextView.text =
                "Kami telah mengirimkan kode verifikasi ke $email. Silakan masukkan kode tersebut di bawah ini."

        // Setup verify button
        verifyButton.setOnClickListener {
            // Trimming keeps surrounding spaces out of the length check, so " 123456 " is accepted
            // as "123456".
            val code = codeEditText.text.toString().trim()

            // Validate input
            codeInputLayout.error = null

            if (code.isEmpty()) {
                codeInputLayout.error = "Kode verifikasi tidak boleh kosong"
                return@setOnClickListener
            }

            // Only the length is checked here, so any six characters are sent to verifyEmail.
            if (code.length != 6) {
                codeInputLayout.error = "Kode verifikasi harus 6 digit"
                return@setOnClickListener
            }

            // Show loading state
            showLoading(true)

            // Call verify email API
            lifecycleScope.launch {
                // Both branches call showLoading(false) before showing feedback; the user value
                // returned on success is not used.
                authRepository.verifyEmail(email, code).fold(
                        onSuccess = { user ->
                            showLoading(false)
                            Toast.makeText(
                                            this@EmailVerificationActivity,
                                            "Email berhasil diverifikasi",
                                            Toast.LENGTH_SHORT
                                    )
                                    .show()

                            // Navigate to dashboard
                            navigateToDashboard()
                        },
                        onFailure = { error ->
                            showLoading(false)
                            Toast.makeText(
                                            this@EmailVerificationActivity,
                                            error.message ?: "Verifikasi gagal",
                                            Toast.LENGTH_SHORT
                                    )
                                    .show()
                        }
                )
            }
        }

        // Setup resend button
        resendButton.setOnClickListener { resendVerificationCode() }

        // Start countdown timer
        startCountdownTimer()
    }

    private fun showLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        verifyButton.isEnabled = !isLoading
        // Resend is re-enabled only if the countdown text is hidden. If a verify call fails 20
        // seconds into the countdown, resend stays disabled until the timer's onFinish runs.
        resendButton.isEnabled = !isLoading && countdownTextView.visibility != View.VISIBLE
        codeEditText.isEnabled = !isLoading
    }

    private fun navigateToDashboard() {
        // Login saves no session for an unverified account: that user signs in again once verified.
        val loggedIn = (application as SinomanApplication).sessionManager.isLoggedIn()
        // The destination depends on whether the session manager reports a stored login.
        val intent = Intent(this, if (loggedIn) DashboardActivity::class.java else LoginActivity::class.java)
        // Clear back stack
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        // Finishing here, together with the task-clearing flags, removes this screen so Back
        // cannot return to it.
        finish()
    }

    private fun resendVerificationCode() {
        // This disables resend while the call runs. On failure, showLoading(false) enables it
        // again, because this button can only be clicked once the countdown is hidden.
        showLoading(true)

        lifecycleScope.launch {
            authRepository.resendVerificationCode(email).fold(
                    onSuccess = { message ->
                        showLoading(false)
                        Toast.makeText(this@EmailVerificationActivity, message, Toast.LENGTH_SHORT)
                                .show()

                        // Restart countdown timer
                        startCountdownTimer()
                    },
                    onFailure = { error ->
                        showLoading(false)
                        Toast.makeText(
                                        this@EmailVerificationActivity,
                                        error.message ?: "Gagal mengirim ulang kode",
                                        Toast.LENGTH_SHORT
                                )
                                .show()
                    }
            )
        }
    }

    private fun startCountdownTimer() {
        // Cancelling first leaves only one timer running, so an older timer's onFinish cannot
        // re-enable resend in the middle of a new countdown.
        countDownTimer?.cancel()

        // Disable resend button during countdown
        resendButton.isEnabled = false
        countdownTextView.visibility = View.VISIBLE

        countDownTimer =
                object : CountDownTimer(COUNTDOWN_TIME, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Integer division rounds down, so 59,400 ms remaining is shown as 59
                        // seconds.
                        val secondsRemaining = millisUntilFinished / 1000
                        countdownTextView.text = "Kirim ulang dalam $secondsRemaining detik"
                    }

                    // Hiding the label here is what later lets showLoading(false) keep resend
                    // enabled.
                    override fun onFinish() {
                        resendButton.isEnabled = true
                        countdownTextView.visibility = View.GONE
                    }
                }
                        .start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so its callbacks do not update views after the activity is destroyed.
        countDownTimer?.cancel()
    }
}

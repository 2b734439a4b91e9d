/*
 * Wraps the backend's password change, password reset, email verification and verification-code
 * resend calls, each as a suspend function that runs on the IO dispatcher and returns a
 * Result<String>. Only the two change calls read a token from the application's session manager
 * and send it as a Bearer header; the reset and verification calls go out without one. Every
 * method takes the same path: build a request model, call the shared ApiService, and on a 2xx
 * reply return the server's message, or else turn the error body into a single line through
 * parseErrorResponse. Thrown HTTP, connection and other exceptions are caught and returned as
 * failures with an Indonesian prefix, so callers branch on the Result for these cases instead of
 * catching.
 */
package com.alrezo.sinoman.api.repository

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.alrezo.sinoman.SinomanApplication
import com.alrezo.sinoman.api.ApiClient
import com.alrezo.sinoman.api.ApiService
import com.alrezo.sinoman.api.SessionManager
import com.alrezo.sinoman.api.models.ApiError
import com.alrezo.sinoman.api.models.PasswordChangeAdminRequest
import com.alrezo.sinoman.api.models.PasswordChangeRequest
import com.alrezo.sinoman.api.models.PasswordResetRequest
import com.alrezo.sinoman.api.models.PasswordResetVerifyRequest
import com.alrezo.sinoman.api.models.ResendVerificationRequest
import com.alrezo.sinoman.api.models.VerifyEmailRequest

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

/**
 * Repository for handling password-related API operations
 */
class PasswordRepository(private val context: Context) {
    /**
     * Log tag shared by every method here, including the parse-error log in parseErrorResponse.
     */
    private val TAG = "PasswordRepository"

    /**
     * Uses the shared service instance from ApiClient rather than building one per repository.
     */
    private val apiService: ApiService = ApiClient.apiService
    /**
     * The cast requires the application context to be a SinomanApplication; any other Application
     * makes construction throw ClassCastException.
     */
    private val sessionManager: SessionManager = (context.applicationContext as SinomanApplication).sessionManager

    /**
     * Single Gson instance reused by parseErrorResponse for every failed reply.
     */
    private val gson = Gson()

    // [ADMIN] Change password for the authenticated administrators
    suspend fun changePasswordAdmin(newPassword: String): Result<String> = withContext(Dispatchers.IO) {
        // The try covers the token read, the call and reading the body, so a failure in any of
        // them ends in one of the catch blocks below.
        try {
            // Get authentication token
            val token = sessionManager.getToken()

            // A null or empty token returns a failure before any request is sent, so no call goes
            // out without a Bearer value.
            if (token.isNullOrEmpty()) {
                Log.e(TAG, "Cannot change password: Not authenticated")
                return@withContext Result.failure(Exception("Tidak terautentikasi"))
            }

            // Create request
            val request = PasswordChangeAdminRequest(
                password = newPassword
            )

            // Change password
            val response = apiService.changePasswordAdmin("Bearer $token", request)

            // isSuccessful means a 2xx code; body()!! then assumes a body is present, and a
            // missing one throws here and is reported by the general catch as "Terjadi kesalahan:
            // ...".
            if (response.isSuccessful) {
                val message = response.body()!!.message
                Log.d(TAG, "Password changed successfully")
                Result.success(message)
            } else {
                // Parse error from error body
                val errorBody = response.errorBody()?.string()
                // For example, a 422 whose body holds a field error becomes "field: first
                // message", while a 500 with no body becomes "Server error: 500" plus the HTTP
                // reason text.
                val errorMessage = parseErrorResponse(errorBody, response.code(), response.message())
                Log.e(TAG, "Failed to change password: $errorMessage")
                Result.failure(Exception(errorMessage))
            }
        } catch (e: HttpException) {
            // HttpException.message() is the HTTP status text, unlike the Throwable message used
            // in the catches below.
            Log.e(TAG, "Network error changing password: ${e.message()}")
            Result.failure(Exception("Kesalahan jaringan: ${e.message()}"))
        } catch (e: IOException) {
            // IOException covers timeouts and lost connectivity, where no HTTP status exists.
            Log.e(TAG, "Connection error changing password: ${e.message}")
            Result.failure(Exception("Kesalahan koneksi: ${e.message}"))
        } catch (e: Exception) {
            // This catch-all must stay last; placed before the two above, it would take their
            // cases and their specific prefixes would never appear.
            Log.e(TAG, "Unexpected error changing password: ${e.message}")
            Result.failure(Exception("Terjadi kesalahan: ${e.message}"))
        }
    }

    // [USER] Change password for the authenticated users
    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        confirmPassword: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // Same flow as changePasswordAdmin, but the request also carries the current password and
        // a confirmation.
        try {
            // Get authentication token
            val token = sessionManager.getToken()

            if (token.isNullOrEmpty()) {
                Log.e(TAG, "Cannot change password: Not authenticated")
                return@withContext Result.failure(Exception("Tidak terautentikasi"))
            }

            // Create request
            val request = PasswordChangeRequest(
                current_password = currentPassword,
                password = newPassword,
                password_confirmation = confirmPassword
            )

            // Change password
            val response = apiService.changePassword("Bearer $token", request)

            // The server decides whether the confirmation matches; nothing is compared locally.
            if (response.isSuccessful) {
                val message = response.body()!!.message
                Log.d(TAG, "Password changed successfully")
                Result.success(message)
            } else {
                // Parse error from error body
                val errorBody = response.errorBody()?.string()
                val errorMessage = parseErrorResponse(errorBody, response.code(), response.message())
                Log.e(TAG, "Failed to change password: $errorMessage")
                // Here the failure carries the raw error body text, not the parsed message that
                // was logged, so callers receive the server's JSON as-is, and a null body gives an
                // exception with a null message.
                Result.failure(Exception(errorBody))
            }
        } catch (e: HttpException) {
            Log.e(TAG, "Network error changing password: ${e.message()}")
            Result.failure(Exception("Kesalahan jaringan: ${e.message()}"))
        } catch (e: IOException) {
            Log.e(TAG, "Connection error changing password: ${e.message}")
            Result.failure(Exception("Kesalahan koneksi: ${e.message}"))
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error changing password: ${e.message}")
            Result.failure(Exception("Terjadi kesalahan: ${e.message}"))
        }
    }

    /**
     * Sends no token, so it can be used before login.
     */
    suspend fun requestPasswordReset(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Create request
            val request = PasswordResetRequest(
                email = email
            )

            // Request password reset
            val response = apiService.requestPasswordReset(request)

            if (response.isSuccessful) {
                val message = response.body()!!.message
                Log.d(TAG, "Password reset requested successfully")
                Result.success(message)
            } else {
                // Handle rate limiting
                val errorBody = response.errorBody()?.string()
                val errorMessage = parseErrorResponse(errorBody, response.code(), response.message())
                // The phrase check only picks which log line is written; the returned failure
                // holds the same parsed message either way.
                if (errorMessage.contains("batas maksimum") || errorMessage.contains("coba lagi dalam")) {
                    Log.e(TAG, "Rate limited: $errorMessage")
                } else {
                    Log.e(TAG, "Failed to request password reset: $errorMessage")
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: HttpException) {
            Log.e(TAG, "Network error requesting password reset: ${e.message()}")
            Result.failure(Exception("Kesalahan jaringan: ${e.message()}"))
        } catch (e: IOException) {
            Log.e(TAG, "Connection error requesting password reset: ${e.message}")
            Result.failure(Exception("Kesalahan koneksi: ${e.message}"))
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error requesting password reset: ${e.message}")
            Result.failure(Exception("Terjadi kesalahan: ${e.message}"))
        }
    }

    /**
     * Also sends no token; the email and reset code identify the account, and the server checks
     * both.
     */
    suspend fun resetPassword(
        email: String,
        resetCode: String,
        newPassword: String,
        confirmPassword: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Create request
            val request = PasswordResetVerifyRequest(
                email = email,
                reset_code = resetCode,
                password = newPassword,
                password_confirmation = confirmPassword
            )

            // Reset password
            val response = apiService.resetPassword(request)

            if (response.isSuccessful) {
                val message = response.body()!!.message
                Log.d(TAG, "Password reset successfully")
                Result.success(message)
            } else {
                // Handle expiration
                val errorBody = response.errorBody()?.string()

                val errorMessage = parseErrorResponse(errorBody, response.code(), response.message())
                // Matches both an Indonesian and an English word, but again only to choose the log
                // text.
                if (errorMessage.contains("kadaluarsa") || errorMessage.contains("expired")) {
                    Log.e(TAG, "Reset code expired: $errorMessage")
                } else {
                    Log.e(TAG, "Failed to reset password: $errorMessage")
                }

                Result.failure(Exception(errorMessage))
            }
        } catch (e: HttpException) {
            Log.e(TAG, "Network error resetting password: ${e.message()}")
            Result.failure(Exception("Kesalahan jaringan: ${e.message()}"))
        } catch (e: IOException) {
            Log.e(TAG, "Connection error resetting password: ${e.message}")
            Result.failure(Exception("Kesalahan koneksi: ${e.message}"))
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error resetting password: ${e.message}")
            Result.failure(Exception("Terjadi kesalahan: ${e.message}"))
        }
    }

    /**
     * Verification needs no token, only the email and the code.
     */
    suspend fun verifyEmail(email: String, verificationCode: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Create request
            val request = VerifyEmailRequest(
                email = email,
                verification_code = verificationCode
            )

            // Verify email
            val response = apiService.verifyEmail(request)

            if (response.isSuccessful) {
                Log.d(TAG, "Email verified successfully")
                // The success text is fixed and the response body is never read, so an empty 2xx
                // body cannot fail here as it can in the other methods.
                Result.success("Email berhasil diverifikasi")
            } else {
                // Parse error from error body
                val errorBody = response.errorBody()?.string()
                val errorMessage = parseErrorResponse(errorBody, response.code(), response.message())
                Log.e(TAG, "Failed to verify email: $errorMessage")
                Result.failure(Exception(errorMessage))
            }
        } catch (e: HttpException) {
            Log.e(TAG, "Network error verifying email: ${e.message()}")
            Result.failure(Exception("Kesalahan jaringan: ${e.message()}"))
        } catch (e: IOException) {
            Log.e(TAG, "Connection error verifying email: ${e.message}")
            Result.failure(Exception("Kesalahan koneksi: ${e.message}"))
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error verifying email: ${e.message}")
            Result.failure(Exception("Terjadi kesalahan: ${e.message}"))
        }
    }

    /**
     * Same rate-limit handling as requestPasswordReset.
     */
    suspend fun resendVerificationCode(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Create request
            val request = ResendVerificationRequest(
                email = email
            )

            // Resend verification code
            val response = apiService.resendVerificationCode(request)

            if (response.isSuccessful) {
                val message = response.body()!!.message
                Log.d(TAG, "Verification code resent successfully")
                Result.success(message)
            } else {
                // Handle rate limiting
                val errorBody = response.errorBody()?.string()
                val errorMessage = parseErrorResponse(errorBody, response.code(), response.message())
                // These phrases only change the log text; callers still get the parsed message.
                if (errorMessage.contains("batas maksimum") || errorMessage.contains("coba lagi dalam")) {
                    Log.e(TAG, "Rate limited: $errorMessage")
                } else {
                    Log.e(TAG, "Failed to resend verification code: $errorMessage")
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: HttpException) {
            Log.e(TAG, "Network error resending verification code: ${e.message()}")
            Result.failure(Exception("Kesalahan jaringan: ${e.message()}"))
        } catch (e: IOException) {
            Log.e(TAG, "Connection error resending verification code: ${e.message}")
            Result.failure(Exception("Kesalahan koneksi: ${e.message}"))
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error resending verification code: ${e.message}")
            Result.failure(Exception("Terjadi kesalahan: ${e.message}"))
        }
    }

    /**
     * Reduces an error reply to one readable line, preferring the first validation error, then the
     * top-level message, then the status code and reason; defaultMessage is the HTTP reason text
     * passed in by the callers.
     */
    private fun parseErrorResponse(errorBody: String?, code: Int, defaultMessage: String): String {
        try {
            // A null or empty body skips parsing and falls through to the status-code text.
            if (!errorBody.isNullOrEmpty()) {
                // Malformed JSON throws and is handled by the catch below, which gives the same
                // status-code text.
                val errorResponse = gson.fromJson(errorBody, ApiError::class.java)

                // Jika ada validation errors
                if (errorResponse?.errors?.isNotEmpty() == true) {
                    // Only the first field and its first message are kept; for
                    // {"errors":{"email":["wajib diisi"]}} the result is "email: wajib diisi", and
                    // an empty message list throws and falls back to the status text.
                    val (field, messages) = errorResponse.errors.entries.first()
                    return "$field: ${messages.first()}"
                }

                // Jika hanya ada message
                return errorResponse?.message ?: "Unknown server error"
            }

            // Jika tidak ada error body
            return "Server error: $code $defaultMessage"
        } catch (e: Exception) {
            // For example, code 500 with reason "Internal Server Error" gives "Server error: 500
            // Internal Server Error"; an empty reason, as over HTTP/2, leaves a trailing space.
            Log.e(TAG, "Error parsing error response: ${e.message}")
            return "Server error: $code $defaultMessage"
        }
    }
}

/*
 * Wraps the authentication endpoints of ApiClient.apiService in suspend functions that run on the
 * IO dispatcher and return Kotlin Result values instead of throwing. Login and register send
 * credentials plus a device name, then store the returned token and user in the application's
 * sessionManager and in TokenManager. verifyEmail and getUserProfile only pass the returned user
 * to sessionManager, and logout clears the stored session. The two authenticated calls read the
 * token back from sessionManager and send it as a Bearer header, so they depend on an earlier
 * login or registration having saved one. Non-success responses have their error body parsed with
 * Gson into ApiError, and its message becomes the failure text.
 */
package com.alrezo.sinoman.api.repository

import android.content.Context
import android.os.Build
import android.util.Log

import com.google.gson.Gson
import com.alrezo.sinoman.SinomanApplication
import com.alrezo.sinoman.api.ApiClient
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.models.ApiError
import com.alrezo.sinoman.api.models.LoginRequest
import com.alrezo.sinoman.api.models.RegisterRequest
import com.alrezo.sinoman.api.models.ResendVerificationRequest
import com.alrezo.sinoman.api.models.User
import com.alrezo.sinoman.api.models.VerifyEmailRequest

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

/**
 * The context's applicationContext must be a SinomanApplication, or the cast at construction
 * throws ClassCastException.
 */
class AuthRepository(private val context: Context) {
    
    private val TAG = "AuthRepository"
    /**
     * Every request in this class goes through this one service instance, taken from ApiClient
     * when the repository is created.
     */
    private val apiService = ApiClient.apiService
    /**
     * Token and user data are kept on the application object, so every repository instance built
     * from the same application reads and writes the same session.
     */
    private val sessionManager = (context.applicationContext as SinomanApplication).sessionManager
    /**
     * A single Gson instance is reused to turn each error body into ApiError.
     */
    private val gson = Gson()
    
    /**
     * Authenticate user with email and password
     */
    suspend fun login(email: String, password: String): Result<User> = withContext(Dispatchers.IO) {
        try {
            // The device name is the manufacturer and model joined by one space, so a manufacturer
            // "X" and model "Y" give "X Y".
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
            val response = apiService.login(LoginRequest(email, password, deviceName))
            
            if (response.isSuccessful) {
                val authResponse = response.body()!!
                
                // An unverified account is turned away before anything is saved, so this failure
                // leaves no token stored even though the response carried one.
                if (!authResponse.user.isEmailVerified) {
                    return@withContext Result.failure(
                        Exception("Email belum diverifikasi. Silakan verifikasi email Anda terlebih dahulu.")
                    )
                }
                
                // The token is written to two stores, sessionManager and TokenManager; this method
                // does not go on until both calls have returned.
                sessionManager.saveUserSession(authResponse.token, authResponse.user)
                TokenManager.saveToken(authResponse.token)
                
                Log.d(TAG, "Login successful for user: ${authResponse.user.name}")
                Result.success(authResponse.user)
            } else {
                // Parse error response
                val errorBody = response.errorBody()?.string()
                // The error body is read once as a string and mapped onto ApiError, whose message
                // is handed to the caller as the failure text.
                val apiError = gson.fromJson(errorBody, ApiError::class.java)
                
                // A 423 status and any other error status produce the same failure; only the log
                // line differs.
                if (response.code() == 423) {
                    // Account locked
                    Log.e(TAG, "Account locked: ${apiError.message}")
                    Result.failure(Exception(apiError.message))
                } else {
                    Log.e(TAG, "Login failed: ${apiError.message}")
                    Result.failure(Exception(apiError.message))
                }
            }
        } catch (e: HttpException) {
            // HttpException is caught before IOException and the general Exception, and its text
            // comes from Retrofit's message() function rather than the Throwable message.
            Log.e(TAG, "Network error during login: ${e.message()}")
            Result.failure(Exception("Network error: ${e.message()}"))
        } catch (e: IOException) {
            Log.e(TAG, "Connection error during login: ${e.message}")
            Result.failure(Exception("Connection error: ${e.message}"))
        } catch (e: Exception) {
            // This last catch takes anything the two earlier catches miss, including failures
            // while reading the body.
            Log.e(TAG, "Unexpected error during login: ${e.message}")
            Result.failure(Exception("An unexpected error occurred: ${e.message}"))
        }
    }
    
    /**
     * Register new user
     */
    suspend fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
        passwordConfirmation: String
    ): Result<User> = withContext(Dispatchers.IO) {
        try {
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
            val response = apiService.register(
                RegisterRequest(name, email, phone, password, passwordConfirmation, deviceName)
            )
            
            if (response.isSuccessful) {
                val authResponse = response.body()!!
                // Unlike login, registration stores the session before looking at verification, so
                // a new unverified user still has a saved token.
                sessionManager.saveUserSession(authResponse.token, authResponse.user)
                TokenManager.saveToken(authResponse.token)
                
                Log.d(TAG, "Registration successful for user: ${authResponse.user.name}")
                
                // Check if email verification is required
                if (!authResponse.user.isEmailVerified) {
                    // Both branches return the same success, so callers must check isEmailVerified
                    // on the returned user themselves.
                    Result.success(authResponse.user)
                } else {
                    Result.success(authResponse.user)
                }
            } else {
                // Parse error response
                val errorBody = response.errorBody()?.string()
                val apiError = gson.fromJson(errorBody, ApiError::class.java)
                
                // Get first validation error if available
                val errorMessage = if (apiError.errors?.isNotEmpty() == true) {
                    // Only the first field and its first message are shown, so errors {"email":
                    // ["taken", "invalid"]} give "email: taken".
                    val firstError = apiError.errors.entries.first()
                    "${firstError.key}: ${firstError.value.first()}"
                } else {
                    // With no field errors, the top-level message of ApiError is used instead.
                    apiError.message
                }
                
                Log.e(TAG, "Registration failed: $errorMessage")
                Result.failure(Exception(errorMessage))
            }
        } catch (e: HttpException) {
            Log.e(TAG, "Network error during registration: ${e.message()}")
            Result.failure(Exception("Network error: ${e.message()}"))
        } catch (e: IOException) {
            Log.e(TAG, "Connection error during registration: ${e.message}")
            Result.failure(Exception("Connection error: ${e.message}"))
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error during registration: ${e.message}")
            Result.failure(Exception("An unexpected error occurred: ${e.message}"))
        }
    }
    
    /**
     * Verify email with code
     */
    suspend fun verifyEmail(email: String, verificationCode: String): Result<User> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.verifyEmail(VerifyEmailRequest(email, verificationCode))
            
            if (response.isSuccessful) {
                val authResponse = response.body()!!
                
                // Update session with verified user
                sessionManager.updateUserData(authResponse.user)
                
                Log.d(TAG, "Email verification successful for: ${authResponse.user.email}")
                Result.success(authResponse.user)
            } else {
                val errorBody = response.errorBody()?.string()
                val apiError = gson.fromJson(errorBody, ApiError::class.java)
                
                // Field errors are condensed the same way as in register: the first key and its
                // first message.
                val errorMessage = if (apiError.errors?.isNotEmpty() == true) {
                    val firstError = apiError.errors.entries.first()
                    "${firstError.key}: ${firstError.value.first()}"
                } else {
                    apiError.message
                }
                
                Log.e(TAG, "Email verification failed: $errorMessage")
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            // A single catch covers every exception type here, and each message gets the same
            // prefix.
            Log.e(TAG, "Error during email verification: ${e.message}")
            Result.failure(Exception("Error during email verification: ${e.message}"))
        }
    }
    
    /**
     * Resend verification code
     */
    suspend fun resendVerificationCode(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.resendVerificationCode(ResendVerificationRequest(email))
            
            if (response.isSuccessful) {
                val result = response.body()!!
                Log.d(TAG, "Verification code resent successfully")
                // The success value is the server's message string, not a User.
                Result.success(result.message)
            } else {
                val errorBody = response.errorBody()?.string()
                val apiError = gson.fromJson(errorBody, ApiError::class.java)
                
                // Check if rate limited
                if (response.code() == 429) {
                    Log.e(TAG, "Rate limited: ${apiError.message}")
                    Result.failure(Exception(apiError.message))
                } else {
                    Log.e(TAG, "Failed to resend verification code: ${apiError.message}")
                    Result.failure(Exception(apiError.message))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error resending verification code: ${e.message}")
            Result.failure(Exception("Error resending verification code: ${e.message}"))
        }
    }
    
    /**
     * Logout current user
     */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getToken()
            
            // A null or empty token means nothing is sent to the server; the local session is
            // cleared anyway and the call counts as success.
            if (token.isNullOrEmpty()) {
                // Already logged out locally
                sessionManager.clearSession()
                Log.d(TAG, "User already logged out (no token)")
                return@withContext Result.success(Unit)
            }
            
            // The stored token goes out as an Authorization-style value, so "abc" is sent as
            // "Bearer abc".
            val bearerToken = "Bearer $token"
            val response = apiService.logout(bearerToken)
            
            // Always clear local session
            sessionManager.clearSession()
            
            // The session was already cleared above, so a server rejection still logs the user out
            // locally, and the failure only reports the server's message.
            if (response.isSuccessful) {
                Log.d(TAG, "Logout successful")
                Result.success(Unit)
            } else {
                val errorBody = response.errorBody()?.string()
                val apiError = gson.fromJson(errorBody, ApiError::class.java)
                Log.e(TAG, "Logout failed on server: ${apiError.message}")
                Result.failure(Exception(apiError.message))
            }
        } catch (e: Exception) {
            // Clear local session anyway
            sessionManager.clearSession()
            // The catch clears the session too, so local logout happens whether or not the request
            // reached the server.
            Log.e(TAG, "Error during logout: ${e.message}")
            Result.failure(Exception("Logout failed: ${e.message}"))
        }
    }
    
    /**
     * Get user profile (refresh from server)
     */
    suspend fun getUserProfile(): Result<User> = withContext(Dispatchers.IO) {
        try {
            val token = sessionManager.getToken()
            
            // Without a stored token no request is made, and the failure text is "Not
            // authenticated".
            if (token.isNullOrEmpty()) {
                Log.e(TAG, "Cannot get user profile: Not authenticated")
                return@withContext Result.failure(Exception("Not authenticated"))
            }
            
            val bearerToken = "Bearer $token"
            val response = apiService.getUserProfile(bearerToken)
            
            if (response.isSuccessful) {
                val authResponse = response.body()!!
                // The profile returned by the server goes to the same sessionManager that
                // getCachedUser reads from.
                sessionManager.updateUserData(authResponse.user)
                
                Log.d(TAG, "User profile retrieved successfully for: ${authResponse.user.name}")
                Result.success(authResponse.user)
            } else {
                val errorBody = response.errorBody()?.string()
                val apiError = gson.fromJson(errorBody, ApiError::class.java)
                
                Log.e(TAG, "Failed to get user profile: ${apiError.message}")
                // Unlike register and verifyEmail, any field errors in ApiError are not used here;
                // only the top-level message is returned.
                Result.failure(Exception(apiError.message))
            }
        } catch (e: HttpException) {
            Log.e(TAG, "Network error getting user profile: ${e.message()}")
            Result.failure(Exception("Network error: ${e.message()}"))
        } catch (e: IOException) {
            Log.e(TAG, "Connection error getting user profile: ${e.message}")
            Result.failure(Exception("Connection error: ${e.message}"))
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error getting user profile: ${e.message}")
            Result.failure(Exception("An unexpected error occurred: ${e.message}"))
        }
    }
    
    /**
     * Check if user is currently authenticated
     */
    fun isAuthenticated(): Boolean {
        // This is a local check through sessionManager only; no request is made to the server.
        return sessionManager.isLoggedIn()
    }
    
    /**
     * Get cached user data (no network call)
     */
    fun getCachedUser(): User? {
        // Reads the user from sessionManager without any network call; the result may be null.
        return sessionManager.getUser()
    }
}

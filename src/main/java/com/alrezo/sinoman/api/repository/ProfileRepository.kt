/*
 * Wraps the profile endpoints of ApiService in Result values for coroutine callers. Each public
 * suspend method switches to the IO dispatcher, attaches a bearer token from the session and makes
 * one call. A successful response becomes Result.success. An error body goes through
 * handleApiError and any thrown exception through handleException, so callers receive failures
 * instead of exceptions.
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
import com.alrezo.sinoman.api.models.ExtendedProfileData
import com.alrezo.sinoman.api.models.ProfileUpdateRequest
import com.alrezo.sinoman.api.models.UserResponse
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import retrofit2.HttpException

class ProfileRepository(private val context: Context) {
    private val TAG = "ProfileRepository"
    private val apiService: ApiService = ApiClient.apiService
    /**
     * The application object must be a SinomanApplication; otherwise this cast throws when the
     * repository is constructed.
     */
    private val sessionManager: SessionManager = (context.applicationContext as SinomanApplication).sessionManager
    private val gson = Gson()

    /**
     * Builds the Authorization value; for example, token abc becomes "Bearer abc". A null or empty
     * token throws, and the callers' catch blocks report it through handleException as an
     * unexpected error.
     */
    private fun getTokenOrThrow(): String {
        val token = sessionManager.getToken()
        return if (!token.isNullOrEmpty()) {
            "Bearer $token"
        } else {
            Log.e(TAG, "Authentication token is missing.")
            throw Exception("Not authenticated")
        }
    }

    suspend fun getExtendedProfileData(userId: Int): Result<ExtendedProfileData> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.getExtendedProfileData(getTokenOrThrow(), userId)
                if (response.isSuccessful) {
                    // A successful response with no body throws here and is caught below, so it
                    // also ends as a failure.
                    Result.success(response.body()!!)
                } else {
                    handleApiError(response.errorBody()?.string())
                }
            } catch (e: Exception) {
                handleException("getting extended profile data", e)
            }
        }
    }

    suspend fun updateProfile(profileUpdateRequest: ProfileUpdateRequest): Result<UserResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.updateProfile(getTokenOrThrow(), profileUpdateRequest)
                if (response.isSuccessful) {
                    Result.success(response.body()!!)
                } else {
                    handleApiError(response.errorBody()?.string())
                }
            } catch (e: Exception) {
                handleException("updating profile", e)
            }
        }
    }

    suspend fun uploadProfileImage(image: MultipartBody.Part): Result<String> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.uploadProfileImage(getTokenOrThrow(), image)
                if (response.isSuccessful) {
                    // Here, unlike the other calls, an empty successful body maps to its own
                    // failure message instead of throwing.
                    response.body()?.let {
                        Result.success(it.imageUrl)
                    } ?: Result.failure(Exception("Empty response body"))
                } else {
                    val errorJson = response.errorBody()?.string()
                    Log.e(TAG, "Upload failed: $errorJson")

                    handleApiError(errorJson)
                }
            } catch (e: Exception) {
                handleException("uploading profile image", e)
            }
        }
    }

    // Helper methods
    private fun <T> handleApiError(errorBody: String?): Result<T> {
        // Unparseable JSON is turned into null, so the generic message below is used; a null error
        // body also yields no ApiError.
        val error = try {
            gson.fromJson(errorBody, ApiError::class.java)
        } catch (e: Exception) {
            null
        }

        val errorMessage = error?.message ?: "Unknown error"
        Log.e(TAG, "API error: $errorMessage")
        // The generic T lets each caller return this failure as its own Result type.
        return Result.failure(Exception(errorMessage))
    }

    private fun <T> handleException(operation: String, e: Exception): Result<T> {
        // HttpException uses Retrofit's status-message method. The other branches use the
        // exception's message, which may print as null.
        val errorMessage = when (e) {
            is HttpException -> "Network error: ${e.message()}"
            is IOException -> "Connection error: ${e.message}"
            else -> "An unexpected error occurred: ${e.message}"
        }
        Log.e(TAG, "Error $operation: $errorMessage")
        return Result.failure(Exception(errorMessage))
    }
}

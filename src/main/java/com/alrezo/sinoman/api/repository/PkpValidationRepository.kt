package com.alrezo.sinoman.api.repository

import android.content.Context
import android.util.Log

import com.alrezo.sinoman.api.ApiClient
import com.alrezo.sinoman.api.ApiService
import com.alrezo.sinoman.api.SessionManager
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.models.PkpValidationRequest
import com.alrezo.sinoman.api.models.PkpValidationResponse
import com.alrezo.sinoman.utils.NetworkResult

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Checks a NIK against the PKP records through the server. A 2xx reply is Success even when its
 * body says success = false; the caller then shows the body's message.
 */
class PkpValidationRepository(private val context: Context) {
    private val TAG = "PkpValidationRepository"
    private val api: ApiService = ApiClient.apiService

    suspend fun validateNik(nik: String): NetworkResult<PkpValidationResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // Same token lookup as FormRepository: TokenManager first, then SessionManager.
                var token = TokenManager.getToken()
                if (token.isNullOrEmpty()) {
                    token = SessionManager(context).getToken()
                    if (token.isNullOrEmpty()) {
                        return@withContext NetworkResult.Error("Token tidak ditemukan. Silakan login kembali.")
                    }
                    TokenManager.saveToken(token) // Sinkronkan token
                }

                val response = api.validateNikPkp("Bearer $token", PkpValidationRequest(nik))
                if (response.isSuccessful) {
                    response.body()?.let { NetworkResult.Success(it) }
                        ?: NetworkResult.Error("Respons kosong dari server")
                } else {
                    val errorBody = response.errorBody()?.string()
                    val errorMessage = try {
                        JSONObject(errorBody ?: "").getString("message")
                    } catch (e: Exception) {
                        errorBody ?: "Terjadi kesalahan"
                    }
                    NetworkResult.Error(errorMessage)
                }
            } catch (e: IOException) {
                Log.e(TAG, "Kesalahan jaringan", e)
                NetworkResult.Error("Kesalahan jaringan: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "Terjadi kesalahan", e)
                NetworkResult.Error("Terjadi kesalahan: ${e.message}")
            }
        }
    }
}

package com.alrezo.sinoman.api.repository

import android.content.Context

import com.alrezo.sinoman.api.ApiClient
import com.alrezo.sinoman.api.ApiService
import com.alrezo.sinoman.api.models.PkpValidationRequest
import com.alrezo.sinoman.api.models.PkpValidationResponse
import com.alrezo.sinoman.utils.NetworkResult

/**
 * Checks a NIK against the PKP records through the server. A 2xx reply is Success even when its
 * body says success = false; the caller then shows the body's message.
 */
class PkpValidationRepository(private val context: Context) {
    private val TAG = "PkpValidationRepository"
    private val api: ApiService = ApiClient.apiService

    suspend fun validateNik(nik: String): NetworkResult<PkpValidationResponse> =
        executeWithToken(context, TAG) { authHeader -> api.validateNikPkp(authHeader, PkpValidationRequest(nik)) }
}

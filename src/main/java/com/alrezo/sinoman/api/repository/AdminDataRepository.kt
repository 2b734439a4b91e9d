/*
 * Each public suspend method wraps one ApiService call in a lambda that takes the auth header, and
 * passes it to execute. execute hands the lambda to the top-level executeWithToken, which switches
 * to Dispatchers.IO, finds a token, adds the "Bearer " prefix and turns the Retrofit Response into
 * a NetworkResult. Failures come back as NetworkResult.Error values, not thrown exceptions. RTLH
 * and Rusun status changes send UpdateStatusRequest, and BSPS changes send
 * UpdateBspsStatusRequest.
 */
package com.alrezo.sinoman.api.repository

import android.content.Context
import android.util.Log

import com.alrezo.sinoman.api.ApiClient
import com.alrezo.sinoman.api.ApiService
import com.alrezo.sinoman.api.SessionManager
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.models.BspsDetailResponse
import com.alrezo.sinoman.api.models.BspsPendaftarListResponse
import com.alrezo.sinoman.api.models.MessageResponse
import com.alrezo.sinoman.api.models.RtlhDetailResponse
import com.alrezo.sinoman.api.models.RtlhPendaftarListResponse
import com.alrezo.sinoman.api.models.RusunDetailResponse
import com.alrezo.sinoman.api.models.RusunPendaftarListResponse
import com.alrezo.sinoman.api.models.UpdateBspsStatusRequest
import com.alrezo.sinoman.api.models.UpdateStatusRequest
import com.alrezo.sinoman.utils.NetworkResult

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import retrofit2.Response

/**
 * Wraps the admin endpoints of ApiService for the RTLH, Rusun and BSPS list and detail screens.
 * Token lookup and error handling are those of FormRepository.
 */
class AdminDataRepository(private val context: Context) {
    /**
     * Passed to executeWithToken as the log tag for network and other errors.
     */
    private val TAG = "AdminDataRepository"
    /**
     * Taken from ApiClient when the repository is built and used by every method.
     */
    private val api: ApiService = ApiClient.apiService

    suspend fun getRtlhPendaftarList(): NetworkResult<RtlhPendaftarListResponse> =
        execute { authHeader -> api.getRtlhPendaftarList(authHeader) }

    suspend fun getRtlhDetail(rtlhId: Int): NetworkResult<RtlhDetailResponse> =
        execute { authHeader -> api.getRtlhDetail(authHeader, rtlhId) }

    /**
     * The status string is sent exactly as given; the admin detail tests send "APPROVED" and
     * "REJECTED".
     */
    suspend fun updateRtlhStatus(rtlhId: Int, status: String): NetworkResult<MessageResponse> =
        execute { authHeader -> api.updateRtlhStatus(authHeader, rtlhId, UpdateStatusRequest(status)) }

    suspend fun deleteRtlhRegistration(rtlhId: Int): NetworkResult<MessageResponse> =
        execute { authHeader -> api.deleteRtlhRegistration(authHeader, rtlhId) }

    suspend fun getRusunPendaftarList(): NetworkResult<RusunPendaftarListResponse> =
        execute { authHeader -> api.getRusunPendaftarList(authHeader) }

    suspend fun getRusunDetail(rusunId: Int): NetworkResult<RusunDetailResponse> =
        execute { authHeader -> api.getRusunDetail(authHeader, rusunId) }

    suspend fun updateRusunStatus(rusunId: Int, status: String): NetworkResult<MessageResponse> =
        execute { authHeader -> api.updateRusunStatus(authHeader, rusunId, UpdateStatusRequest(status)) }

    suspend fun deleteRusunRegistration(rusunId: Int): NetworkResult<MessageResponse> =
        execute { authHeader -> api.deleteRusunRegistration(authHeader, rusunId) }

    /**
     * The server filters by role and region. Null values are left out of the body, so
     * {"role","padukuhan","kelurahan","kapanewon"} carries only the keys that have a value.
     */
    suspend fun getFilteredBspsPendaftarList(
        adminRole: String?,
        userPadukuhan: String?,
        userKelurahan: String?,
        userKapanewon: String?
    ): NetworkResult<BspsPendaftarListResponse> {
        // For example, adminRole "LURAH" and userKelurahan "Caturtunggal" with the other two null
        // give {role=LURAH, kelurahan=Caturtunggal}; four nulls give an empty map.
        val lokasi = listOfNotNull(
            adminRole?.let { "role" to it },
            userPadukuhan?.let { "padukuhan" to it },
            userKelurahan?.let { "kelurahan" to it },
            userKapanewon?.let { "kapanewon" to it }
        ).toMap()
        // The map is handed to ApiService unchanged, and ApiService decides how it is encoded.
        return execute { authHeader -> api.getFilteredBspsPendaftarList(authHeader, lokasi) }
    }

    suspend fun getBspsDetail(bspsId: Int): NetworkResult<BspsDetailResponse> =
        execute { authHeader -> api.getBspsDetail(authHeader, bspsId) }

    suspend fun updateBspsStatus(bspsId: Int, status: String): NetworkResult<MessageResponse> =
        execute { authHeader -> api.updateBspsStatus(authHeader, bspsId, UpdateBspsStatusRequest(status)) }

    /**
     * The lambda receives the finished header, "Bearer <token>".
     */
    private suspend fun <T> execute(call: suspend (String) -> Response<T>): NetworkResult<T> =
        executeWithToken(context, TAG, call)
}

/**
 * One authorized call of the admin and PKP repositories, as FormRepository makes its calls: takes
 * the TokenManager token, or else the SessionManager token, which is then copied into TokenManager.
 * The server's "message" is the error text, or the raw body when there is none.
 */
internal suspend fun <T> executeWithToken(context: Context, tag: String, call: suspend (String) -> Response<T>): NetworkResult<T> {
    // The whole body runs on the IO dispatcher, so the preference read and the request never run
    // on the caller's thread.
    return withContext(Dispatchers.IO) {
        try {
            var token = TokenManager.getToken()
            // An empty token is treated the same as null.
            if (token.isNullOrEmpty()) {
                token = SessionManager(context).getToken()
                if (token.isNullOrEmpty()) {
                    // Leaves the withContext block at once, so no request is sent without a token.
                    return@withContext NetworkResult.Error("Token tidak ditemukan. Silakan login kembali.")
                }
                // Later calls then find the token in TokenManager without reading the session
                // again.
                TokenManager.saveToken(token) // Sinkronkan token
            }

            // The prefix is added only here, so the call lambdas pass the header on unchanged.
            val response = call("Bearer $token")
            if (response.isSuccessful) {
                // A 2xx reply with no body, such as 204, becomes an Error instead of a Success.
                response.body()?.let { NetworkResult.Success(it) }
                    ?: NetworkResult.Error("Respons kosong dari server")
            } else {
                // The error body is read here once, as a string.
                val errorBody = response.errorBody()?.string()
                val errorMessage = try {
                    // {"message":"Akses hanya untuk admin"} yields that text; a body that is not
                    // JSON throws and the raw text is used; a null body makes JSONObject("") throw
                    // and gives "Terjadi kesalahan".
                    JSONObject(errorBody ?: "").getString("message")
                } catch (e: Exception) {
                    errorBody ?: "Terjadi kesalahan"
                }
                NetworkResult.Error(errorMessage)
            }
        } catch (e: IOException) {
            Log.e(tag, "Kesalahan jaringan", e)
            NetworkResult.Error("Kesalahan jaringan: ${e.message}")
        } catch (e: Exception) {
            Log.e(tag, "Terjadi kesalahan", e)
            NetworkResult.Error("Terjadi kesalahan: ${e.message}")
        }
    }
}

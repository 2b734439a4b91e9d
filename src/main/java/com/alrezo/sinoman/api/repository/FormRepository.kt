/*
 * Sends the app's registration, repair and new-construction forms to the backend through
 * ApiService, uploads their photos and documents, and reads back submission status and history.
 * Each network method except uploadDocument moves to Dispatchers.IO and turns the HTTP response or
 * any thrown exception into a NetworkResult, so callers get a value rather than an exception. Most
 * authenticated calls read the token from TokenManager first and fall back to SessionManager,
 * writing the fallback back into TokenManager. fetchFormSubmissions and the two photo uploads read
 * only TokenManager, and uploadDocument sends no token. A successful new-construction submission
 * goes straight on to upload its sample photo, using a temporary copy of the content Uri.
 */
package com.alrezo.sinoman.api.repository

import android.content.Context
import android.net.Uri
import android.util.Log

import com.alrezo.sinoman.FormData
import com.alrezo.sinoman.PembangunanBaruFormData
import com.alrezo.sinoman.PerbaikanFormData
import com.alrezo.sinoman.api.ApiClient
import com.alrezo.sinoman.api.ApiService
import com.alrezo.sinoman.api.SessionManager
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.models.FormSubmissionRequest
import com.alrezo.sinoman.api.models.FormSubmissionResponse
import com.alrezo.sinoman.api.models.LokasiData
import com.alrezo.sinoman.api.models.PembangunanBaruRequest
import com.alrezo.sinoman.api.models.PembangunanBaruResponse
import com.alrezo.sinoman.api.models.PerbaikanFormRequest
import com.alrezo.sinoman.api.models.PerbaikanFormResponse
import com.alrezo.sinoman.api.models.PertanyaanRTLH
import com.alrezo.sinoman.api.models.PertanyaanRusun
import com.alrezo.sinoman.api.models.PkpValidationData
import com.alrezo.sinoman.api.models.SubmissionListItem
import com.alrezo.sinoman.api.models.SubmissionStatusResponse
import com.alrezo.sinoman.utils.NetworkResult

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

/**
 * Holds the Context only to build a SessionManager for the token fallback and to reach the content
 * resolver and cache directory when copying photos.
 */
class FormRepository(private val context: Context) {
    private val TAG = "FormRepository"
    /**
     * Taken once from the shared ApiClient, so every method of one repository instance uses the
     * same service object.
     */
    private val api: ApiService = ApiClient.apiService

    /**
     * Submits the main RTLH/RUSUN registration built by createFormSubmissionRequest. On a non-2xx
     * reply the error text is the JSON "message" field when there is one. For example, a body
     * {"message":"NIK sudah terdaftar"} yields Error("NIK sudah terdaftar"). A plain-text body
     * "Bad Gateway" makes JSONObject throw, so the raw text is used. A missing body becomes
     * "Terjadi kesalahan".
     */
    suspend fun submitFormData(formData: FormSubmissionRequest): NetworkResult<FormSubmissionResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // Ambil token langsung dari TokenManager
                val token = TokenManager.getToken()
                // Logs only the first 10 characters of the token; a null token prints the literal
                // text "null".
                Log.d(TAG, "Token dari TokenManager: ${token?.take(10) ?: "null"}")

                // isNullOrEmpty treats an empty stored token the same as a missing one, so "" also
                // triggers the SessionManager fallback.
                if (token.isNullOrEmpty()) {
                    // A new SessionManager is built from the repository's Context on every
                    // fallback; nothing is cached between calls.
                    val sessionManager = SessionManager(context)
                    val fallbackToken = sessionManager.getToken()
                    Log.d(TAG, "Token dari SessionManager: ${fallbackToken?.take(10) ?: "null"}")

                    if (fallbackToken.isNullOrEmpty()) {
                        // return@withContext leaves the IO block at once with this error, so no
                        // request is sent and the catch blocks are not involved.
                        return@withContext NetworkResult.Error("Token tidak ditemukan. Silakan login kembali.")
                    } else {
                        // Copying the fallback into TokenManager means later calls find it
                        // directly, including fetchFormSubmissions and the photo uploads, which
                        // have no fallback of their own.
                        TokenManager.saveToken(fallbackToken) // Sinkronkan token
                        // The fallback branch repeats the whole request-and-map sequence of the
                        // main path and returns from it. A change to request or error handling has
                        // to be made in both places.
                        val response = api.submitFormData("Bearer $fallbackToken", formData)
                        return@withContext if (response.isSuccessful) {
                            // A successful status with a null body is still reported as an error,
                            // so Success always carries a non-null response.
                            response.body()?.let { NetworkResult.Success(it) }
                                ?: NetworkResult.Error("Respons kosong dari server")
                        } else {
                            val errorBody = response.errorBody()?.string()
                            val errorMessage = try {
                                // With a null error body this parses "", which throws and lands in
                                // the catch below; a body without a "message" key also throws
                                // there.
                                JSONObject(errorBody ?: "").getString("message")
                            } catch (e: Exception) {
                                errorBody ?: "Terjadi kesalahan"
                            }
                            NetworkResult.Error(errorMessage)
                        }
                    }
                }

                // Reached only with a non-empty TokenManager token, because every path through the
                // block above returns.
                val authHeader = "Bearer $token"
                // The 15-character cut covers the 7 characters of "Bearer " plus the first 8 of
                // the token.
                Log.d(TAG, "Mengirim request dengan token: ${authHeader.take(15)}...")

                val response = api.submitFormData(authHeader, formData)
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

    /**
     * Maps the UI FormData into the request body without any network or I/O. jenisBantuan is
     * compared case-sensitively: "RTLH" fills only pertanyaanRTLH, "RUSUN" fills only
     * pertanyaanRusun, and any other value leaves both null. pkpValidationData is passed through
     * unchanged and defaults to null.
     */
    fun createFormSubmissionRequest(
        formData: FormData,
        jenisBantuan: String,
        tanggalPendaftaran: String,
        pkpValidationData: PkpValidationData? = null
    ): FormSubmissionRequest {
        // LokasiData is built with positional arguments, so this order must match its constructor
        // parameters exactly.
        val lokasi = LokasiData(
            formData.latitude,
            formData.longitude,
            formData.locationAddress,
            formData.locationKabupaten,
            formData.locationKapanewon,
            formData.locationKelurahan,
            formData.locationPadukuhan
        )

        // Both questionnaire variants take totalScore from the same formData.totalScore field;
        // only the one matching jenisBantuan is sent.
        val pertanyaanRTLH = if (jenisBantuan == "RTLH") {
            PertanyaanRTLH(
                domicileStatus = formData.rtlhDomicileStatus,
                dependentsCount = formData.rtlhDependentsCount,
                employmentStatus = formData.rtlhEmploymentStatus,
                monthlyIncome = formData.rtlhMonthlyIncome,
                monthlyExpenses = formData.rtlhMonthlyExpenses,
                vehicleOwnership = formData.rtlhVehicleOwnership,
                housingOwnershipStatus = formData.rtlhHousingOwnershipStatus,
                ownershipProof = formData.rtlhOwnershipProof,
                ownershipProofType = formData.rtlhOwnershipProofType,
                houseSize = formData.rtlhHouseSize,
                floorType = formData.rtlhFloorType,
                roofType = formData.rtlhRoofType,
                wallType = formData.rtlhWallType,
                ventilation = formData.rtlhVentilation,
                drinkingWaterSource = formData.rtlhDrinkingWaterSource,
                lightingSource = formData.rtlhLightingSource,
                cookingFuel = formData.rtlhCookingFuel,
                toiletFacility = formData.rtlhToiletFacility,
                penyakitKronis = formData.rtlhPenyakitKronis,
                pendidikan = formData.rtlhPendidikan,
                bpjs = formData.rtlhBPJS,
                bantuanPemerintah = formData.rtlhBantuanPemerintah,
                totalScore = formData.totalScore
            )
        } else null

        // Built only for "RUSUN"; it carries both the vulnerable-members value and its bitmask
        // form as separate fields.
        val pertanyaanRusun = if (jenisBantuan == "RUSUN") {
            PertanyaanRusun(
                domicileStatus = formData.rusunDomicileStatus,
                headOfFamilyStatus = formData.rusunHeadOfFamilyStatus,
                employmentStatus = formData.rusunEmploymentStatus,
                familyMembersCount = formData.rusunFamilyMembersCount,
                vulnerableMembers = formData.rusunVulnerableMembers,
                vulnerableMembersBitmask = formData.rusunVulnerableMembersBitmask,
                monthlyIncome = formData.rusunMonthlyIncome,
                monthlyExpenses = formData.rusunMonthlyExpenses,
                vehicleOwnership = formData.rusunVehicleOwnership,
                jarakTempatKerja = formData.rusunJarakTempatKerja,
                pendidikan = formData.rusunPendidikan,
                bpjs = formData.rusunBPJS,
                bantuanPemerintah = formData.rusunBantuanPemerintah,
                totalScore = formData.totalScore
            )
        } else null

        // tandaTangan is filled with formData.name, so the signature field carries the applicant's
        // name. tanggalPendaftaran is taken as given from the caller without formatting.
        return FormSubmissionRequest(
            nama = formData.name,
            nik = formData.nik,
            tempatLahir = formData.birthplace,
            jenisKelamin = formData.gender,
            nokk = formData.nokk,
            telepon = formData.phone,
            email = formData.email,
            tandaTangan = formData.name,
            tanggalPendaftaran = tanggalPendaftaran,
            jenisBantuan = jenisBantuan,
            lokasi = lokasi,
            pertanyaanRTLH = pertanyaanRTLH,
            pertanyaanRusun = pertanyaanRusun,
            pkpValidation = pkpValidationData
        )
    }

    /**
     * Same token resolution and fallback as submitFormData, but error replies are not parsed as
     * JSON. The raw error body is prefixed instead, so a body "Unauthorized" becomes "Gagal
     * memeriksa status: Unauthorized". A missing body becomes "Gagal memeriksa status: Terjadi
     * kesalahan".
     */
    suspend fun checkSubmissionStatus(): NetworkResult<SubmissionStatusResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // Ambil token langsung dari TokenManager
                val token = TokenManager.getToken()
                Log.d(TAG, "Token dari TokenManager: ${token?.take(10) ?: "null"}")

                if (token.isNullOrEmpty()) {
                    val sessionManager = SessionManager(context)
                    val fallbackToken = sessionManager.getToken()
                    Log.d(TAG, "Token dari SessionManager: ${fallbackToken?.take(10) ?: "null"}")

                    if (fallbackToken.isNullOrEmpty()) {
                        return@withContext NetworkResult.Error("Token tidak ditemukan. Silakan login kembali.")
                    } else {
                        TokenManager.saveToken(fallbackToken) // Sinkronkan token
                        // The fallback path sends the request with the SessionManager token and
                        // returns its result directly, mirroring the main path below.
                        val response = api.checkSubmissionStatus("Bearer $fallbackToken")
                        return@withContext if (response.isSuccessful) {
                            response.body()?.let { NetworkResult.Success(it) }
                                ?: NetworkResult.Error("Respons kosong dari server")
                        } else {
                            val errorBody = response.errorBody()?.string()
                            NetworkResult.Error("Gagal memeriksa status: ${errorBody ?: "Terjadi kesalahan"}")
                        }
                    }
                }

                val authHeader = "Bearer $token"
                Log.d(TAG, "Mengirim request dengan token: ${authHeader.take(15)}...")

                val response = api.checkSubmissionStatus(authHeader)
                if (response.isSuccessful) {
                    response.body()?.let { NetworkResult.Success(it) }
                        ?: NetworkResult.Error("Respons kosong dari server")
                } else {
                    val errorBody = response.errorBody()?.string()
                    NetworkResult.Error("Gagal memeriksa status: ${errorBody ?: "Terjadi kesalahan"}")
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

    /**
     * Reads the user's submission history using only TokenManager; unlike the methods above there
     * is no SessionManager fallback, so an empty TokenManager fails immediately.
     */
    suspend fun fetchFormSubmissions(): NetworkResult<List<SubmissionListItem>> {
        return withContext(Dispatchers.IO) {
            try {
                // Ambil token langsung dari TokenManager
                val token = TokenManager.getToken()
                Log.d(TAG, "Token dari TokenManager: ${token?.take(10) ?: "null"}")

                if (token.isNullOrEmpty()) {
                    return@withContext NetworkResult.Error("Token tidak ditemukan. Silakan login kembali.")
                }

                val response = api.getFormSubmissions("Bearer $token")
                // Success needs three things: a 2xx status, a non-null body whose success flag is
                // true, and a non-empty data list.
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    if (apiResponse != null && apiResponse.success) {
                        val submissions = apiResponse.data
                        // An empty or null list is reported as Error("Belum ada pendaftaran.")
                        // rather than Success(emptyList), so callers must handle "no submissions"
                        // on the error branch.
                        if (!submissions.isNullOrEmpty()) {
                            NetworkResult.Success(submissions)
                        } else {
                            NetworkResult.Error("Belum ada pendaftaran.")
                        }
                    } else {
                        // Covers both a null body and a body whose success flag is false; the two
                        // cases produce the same message.
                        NetworkResult.Error("Data kosong dari server.")
                    }
                } else {
                    val errorBody = response.errorBody()?.string()
                    NetworkResult.Error("Gagal mengambil riwayat pendaftaran: ${errorBody ?: "Terjadi kesalahan"}")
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

    /**
     * Uploads one photo for an RTLH registration, with kategori and idPendaftaran passed through
     * to the API call. It reads only TokenManager, and any non-2xx reply becomes "Gagal mengunggah
     * foto: " followed by the raw body.
     */
    suspend fun uploadFotoRTLH(kategori: String, idPendaftaran: String, file: File): NetworkResult<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val token = TokenManager.getToken()
                if (token.isNullOrEmpty()) {
                    return@withContext NetworkResult.Error("Token tidak ditemukan. Silakan login kembali.")
                }
                val authHeader = "Bearer $token"
                // The part is always declared image/jpeg, whatever the file's actual content or
                // extension.
                val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                // The server receives the file under the multipart field name "foto", with the
                // local file name as the filename.
                val multipartBody = MultipartBody.Part.createFormData("foto", file.name, requestFile)

                val response = api.uploadFotoRTLH(authHeader, kategori, idPendaftaran, multipartBody)
                if (response.isSuccessful) {
                    NetworkResult.Success(Unit)
                } else {
                    val errorBody = response.errorBody()?.string()
                    NetworkResult.Error("Gagal mengunggah foto: ${errorBody ?: "Terjadi kesalahan"}")
                }
            } catch (e: IOException) {
                Log.e(TAG, "Kesalahan jaringan saat upload foto", e)
                NetworkResult.Error("Kesalahan jaringan: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "Terjadi kesalahan saat upload foto", e)
                NetworkResult.Error("Terjadi kesalahan: ${e.message}")
            }
        }
    }

    /**
     * Deletes the user's rejected registration with the same TokenManager-then-SessionManager
     * resolution. The success value is Unit, so any response body is ignored. Errors prefer the
     * JSON "message", then the raw body, and finally "Gagal menghapus data pendaftaran" when the
     * body is absent.
     */
    suspend fun deleteRejectedRegistration(): NetworkResult<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // Ambil token dari TokenManager
                val token = TokenManager.getToken()
                Log.d(TAG, "Token dari TokenManager: ${token?.take(10) ?: "null"}")

                if (token.isNullOrEmpty()) {
                    val sessionManager = SessionManager(context)
                    val fallbackToken = sessionManager.getToken()
                    Log.d(TAG, "Token dari SessionManager: ${fallbackToken?.take(10) ?: "null"}")

                    if (fallbackToken.isNullOrEmpty()) {
                        return@withContext NetworkResult.Error("Token tidak ditemukan. Silakan login kembali.")
                    } else {
                        TokenManager.saveToken(fallbackToken) // Sinkronkan token
                        // Fallback path: the request uses the SessionManager token just written
                        // back into TokenManager.
                        val response = api.deleteRejectedRegistration("Bearer $fallbackToken")
                        return@withContext if (response.isSuccessful) {
                            NetworkResult.Success(Unit)
                        } else {
                            val errorBody = response.errorBody()?.string()
                            val errorMessage = try {
                                JSONObject(errorBody ?: "").getString("message")
                            } catch (e: Exception) {
                                errorBody ?: "Gagal menghapus data pendaftaran"
                            }
                            NetworkResult.Error(errorMessage)
                        }
                    }
                }

                val authHeader = "Bearer $token"
                Log.d(TAG, "Mengirim request hapus data dengan token: ${authHeader.take(15)}...")

                val response = api.deleteRejectedRegistration(authHeader)
                if (response.isSuccessful) {
                    NetworkResult.Success(Unit)
                } else {
                    val errorBody = response.errorBody()?.string()
                    val errorMessage = try {
                        JSONObject(errorBody ?: "").getString("message")
                    } catch (e: Exception) {
                        errorBody ?: "Gagal menghapus data pendaftaran"
                    }
                    NetworkResult.Error(errorMessage)
                }
            } catch (e: IOException) {
                Log.e(TAG, "Kesalahan jaringan saat menghapus data", e)
                NetworkResult.Error("Kesalahan jaringan: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "Terjadi kesalahan saat menghapus data", e)
                NetworkResult.Error("Terjadi kesalahan: ${e.message}")
            }
        }
    }

    /**
     * Submits a house-repair form by mapping PerbaikanFormData into PerbaikanFormRequest field by
     * field. Token handling and error-message extraction follow submitFormData. The request object
     * is built separately in the fallback branch and in the main path, so a new field must be
     * added to both builders.
     */
    suspend fun submitPerbaikanForm(formData: PerbaikanFormData): NetworkResult<PerbaikanFormResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // Ambil token langsung dari TokenManager
                val token = TokenManager.getToken()
                Log.d(TAG, "Token dari TokenManager: ${token?.take(10) ?: "null"}")

                if (token.isNullOrEmpty()) {
                    val sessionManager = SessionManager(context)
                    val fallbackToken = sessionManager.getToken()
                    Log.d(TAG, "Token dari SessionManager: ${fallbackToken?.take(10) ?: "null"}")

                    if (fallbackToken.isNullOrEmpty()) {
                        return@withContext NetworkResult.Error("Token tidak ditemukan. Silakan login kembali.")
                    } else {
                        TokenManager.saveToken(fallbackToken) // Sinkronkan token
                        // biayaPembangunan is sent only when positive: 0 or a negative value
                        // becomes null, while 1500000 is sent as is.
                        val perbaikanRequest = PerbaikanFormRequest(
                            namaLengkap = formData.namaLengkap,
                            nomorKk = formData.nomorKk,
                            tempatTanggalLahir = formData.tempatTanggalLahir,
                            jenisKelamin = formData.jenisKelamin,
                            nomorTelepon = formData.nomorTelepon,
                            latitude = formData.latitude,
                            longitude = formData.longitude,
                            alamatLokasi = formData.alamatLokasi,
                            kabupaten = formData.kabupaten,
                            kecamatan = formData.kecamatan,
                            kelurahan = formData.kelurahan,
                            padukuhan = formData.padukuhan,
                            tahunPerbaikan = formData.tahunPerbaikan,
                            bagianDiperbaiki = formData.bagianDiperbaiki,
                            biayaPerbaikan = formData.biayaPerbaikan,
                            sumberDana = formData.sumberDana,
                            biayaPembangunan = if (formData.biayaPembangunan > 0) formData.biayaPembangunan else null,
                            luasTanah = formData.luasTanah,
                            luasBangunan = formData.luasBangunan,
                            jenisAtap = formData.jenisAtap,
                            jenisDinding = formData.jenisDinding,
                            jenisLantai = formData.jenisLantai
                        )

                        // Response handling here is identical to the main path below: a null body
                        // or a non-2xx status becomes an Error.
                        val response = api.submitPerbaikanForm("Bearer $fallbackToken", perbaikanRequest)
                        return@withContext if (response.isSuccessful) {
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
                    }
                }

                val authHeader = "Bearer $token"
                Log.d(TAG, "Mengirim request perbaikan dengan token: ${authHeader.take(15)}...")

                // Same mapping as the fallback branch, including the zero-to-null rule for
                // biayaPembangunan.
                val perbaikanRequest = PerbaikanFormRequest(
                    namaLengkap = formData.namaLengkap,
                    nomorKk = formData.nomorKk,
                    tempatTanggalLahir = formData.tempatTanggalLahir,
                    jenisKelamin = formData.jenisKelamin,
                    nomorTelepon = formData.nomorTelepon,
                    latitude = formData.latitude,
                    longitude = formData.longitude,
                    alamatLokasi = formData.alamatLokasi,
                    kabupaten = formData.kabupaten,
                    kecamatan = formData.kecamatan,
                    kelurahan = formData.kelurahan,
                    padukuhan = formData.padukuhan,
                    tahunPerbaikan = formData.tahunPerbaikan,
                    bagianDiperbaiki = formData.bagianDiperbaiki,
                    biayaPerbaikan = formData.biayaPerbaikan,
                    sumberDana = formData.sumberDana,
                    biayaPembangunan = if (formData.biayaPembangunan > 0) formData.biayaPembangunan else null,
                    luasTanah = formData.luasTanah,
                    luasBangunan = formData.luasBangunan,
                    jenisAtap = formData.jenisAtap,
                    jenisDinding = formData.jenisDinding,
                    jenisLantai = formData.jenisLantai
                )

                val response = api.submitPerbaikanForm(authHeader, perbaikanRequest)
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

    /**
     * Submits a new-construction form and, when it is created and the form holds a sample photo
     * Uri, uploads that photo before returning. The photo upload's own NetworkResult is not part
     * of the returned value: Success carries only the creation response. keterangan is sent as
     * null when it is an empty string.
     */
    suspend fun submitPembangunanBaruForm(formData: PembangunanBaruFormData): NetworkResult<PembangunanBaruResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // Ambil token langsung dari TokenManager
                val token = TokenManager.getToken()
                Log.d(TAG, "Token dari TokenManager: ${token?.take(10) ?: "null"}")

                if (token.isNullOrEmpty()) {
                    val sessionManager = SessionManager(context)
                    val fallbackToken = sessionManager.getToken()
                    Log.d(TAG, "Token dari SessionManager: ${fallbackToken?.take(10) ?: "null"}")

                    if (fallbackToken.isNullOrEmpty()) {
                        return@withContext NetworkResult.Error("Token tidak ditemukan. Silakan login kembali.")
                    } else {
                        TokenManager.saveToken(fallbackToken) // Sinkronkan token
                        // Built only on the fallback path; the main path below builds the same
                        // request again with identical field mapping.
                        val pembangunanRequest = PembangunanBaruRequest(
                            namaKabKota = formData.namaKabKota,
                            kecamatan = formData.kecamatan,
                            kelurahanDesa = formData.kelurahanDesa,
                            jumlahPembangunan = formData.jumlahPembangunan,
                            estimasiHarga = formData.estimasiHarga,
                            pengembangan = formData.pengembangan,
                            nonPengembangan = formData.nonPengembangan,
                            luasTanah = formData.luasTanah,
                            luasBangunan = formData.luasBangunan,
                            keterangan = formData.keterangan?.takeIf { it.isNotEmpty() }
                        )

                        val response = api.submitPembangunanBaruForm("Bearer $fallbackToken", pembangunanRequest)
                        return@withContext if (response.isSuccessful) {
                            val pembangunanResponse = response.body()
                            if (pembangunanResponse != null) {
                                // The photo step runs only after a non-null creation response,
                                // because it needs the id the server returned.
                                formData.contohFotoUri?.let { uri ->
                                    val file = createTempFileFromUri(uri, "contoh_foto")
                                    // uploadFotoPembangunanBaru re-reads the token from
                                    // TokenManager, which already holds the fallback token because
                                    // of the save above.
                                    uploadFotoPembangunanBaru(pembangunanResponse.data?.id.toString(), file)
                                }
                                NetworkResult.Success(pembangunanResponse)
                            } else {
                                NetworkResult.Error("Respons kosong dari server")
                            }
                        } else {
                            val errorBody = response.errorBody()?.string()
                            val errorMessage = try {
                                JSONObject(errorBody ?: "").getString("message")
                            } catch (e: Exception) {
                                errorBody ?: "Terjadi kesalahan"
                            }
                            NetworkResult.Error(errorMessage)
                        }
                    }
                }

                val authHeader = "Bearer $token"
                Log.d(TAG, "Mengirim request pembangunan baru dengan token: ${authHeader.take(15)}...")

                // keterangan?.takeIf { it.isNotEmpty() } turns both null and "" into null, while
                // "rumah tipe 36" is kept.
                val pembangunanRequest = PembangunanBaruRequest(
                    namaKabKota = formData.namaKabKota,
                    kecamatan = formData.kecamatan,
                    kelurahanDesa = formData.kelurahanDesa,
                    jumlahPembangunan = formData.jumlahPembangunan,
                    estimasiHarga = formData.estimasiHarga,
                    pengembangan = formData.pengembangan,
                    nonPengembangan = formData.nonPengembangan,
                    luasTanah = formData.luasTanah,
                    luasBangunan = formData.luasBangunan,
                    keterangan = formData.keterangan?.takeIf { it.isNotEmpty() }
                )

                val response = api.submitPembangunanBaruForm(authHeader, pembangunanRequest)
                if (response.isSuccessful) {
                    val pembangunanResponse = response.body()
                    if (pembangunanResponse != null) {
                        // Copies the content Uri into the cache directory first, because the
                        // multipart body is built from a File rather than a Uri.
                        formData.contohFotoUri?.let { uri ->
                            val file = createTempFileFromUri(uri, "contoh_foto")
                            uploadFotoPembangunanBaru(pembangunanResponse.data?.id.toString(), file)
                        }
                        // Returned whether or not the photo upload succeeded.
                        NetworkResult.Success(pembangunanResponse)
                    } else {
                        NetworkResult.Error("Respons kosong dari server")
                    }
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

    /**
     * Uploads the sample photo of a new-construction entry identified only by idPembangunan. It
     * reads only TokenManager and uses the same JPEG type, "foto" field name and error format as
     * uploadFotoRTLH.
     */
    suspend fun uploadFotoPembangunanBaru(idPembangunan: String, file: File): NetworkResult<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val token = TokenManager.getToken()
                if (token.isNullOrEmpty()) {
                    return@withContext NetworkResult.Error("Token tidak ditemukan. Silakan login kembali.")
                }
                val authHeader = "Bearer $token"
                val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                val multipartBody = MultipartBody.Part.createFormData("foto", file.name, requestFile)

                val response = api.uploadFotoPembangunanBaru(authHeader, idPembangunan, multipartBody)
                if (response.isSuccessful) {
                    NetworkResult.Success(Unit)
                } else {
                    val errorBody = response.errorBody()?.string()
                    NetworkResult.Error("Gagal mengunggah foto: ${errorBody ?: "Terjadi kesalahan"}")
                }
            } catch (e: IOException) {
                Log.e(TAG, "Kesalahan jaringan saat upload foto", e)
                NetworkResult.Error("Kesalahan jaringan: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "Terjadi kesalahan saat upload foto", e)
                NetworkResult.Error("Terjadi kesalahan: ${e.message}")
            }
        }
    }

    /**
     * Copies the content behind a Uri into a new ".jpg" file in the app cache directory.
     * File.createTempFile adds a unique part between prefix and suffix and needs a prefix of at
     * least three characters. If openInputStream returns null, the copy is skipped and an empty
     * file is still returned.
     */
    @Throws(IOException::class)
    private fun createTempFileFromUri(uri: Uri, prefix: String): File {
        // Opened before the file is created, so an IOException here leaves no temp file behind.
        val inputStream = context.contentResolver.openInputStream(uri)
        val file = File.createTempFile(prefix, ".jpg", context.cacheDir)
        // use accepts the nullable stream and closes both streams even if copyTo throws; the
        // IOException then propagates to the caller's catch.
        inputStream.use { input ->
            FileOutputStream(file).use { output ->
                input?.copyTo(output)
            }
        }
        return file
    }

    /**
     * Uploads a PDF document for a registration. Unlike the other network methods it does not
     * switch to Dispatchers.IO and adds no Authorization header. It catches every exception in one
     * handler, using the exception message or a default text.
     */
    suspend fun uploadDocument(
        jenisBantuan: String,
        documentType: String,
        idPendaftaran: String,
        file: File
    ): NetworkResult<Unit> {
        return try {
            // Always declared application/pdf and sent under the multipart field name "document".
            val requestFile = file.asRequestBody("application/pdf".toMediaTypeOrNull())
            val multipartBody = MultipartBody.Part.createFormData("document", file.name, requestFile)


            // Only the exact lowercase "rtlh" selects the RTLH path; anything else, including
            // "RTLH", goes to the RUSUN path. For example, ("rtlh", "ktp", "42") yields
            // "form/upload-document-rtlh/ktp/42".
            val endpoint = if (jenisBantuan == "rtlh") {
                "form/upload-document-rtlh/$documentType/$idPendaftaran"
            } else {
                "form/upload-document-rusun/$documentType/$idPendaftaran"
            }

            val response = api.uploadDocument(
                endpoint,
                multipartBody
            )

            if (response.isSuccessful) {
                NetworkResult.Success(Unit)
            } else {
                val errorBody = response.errorBody()?.string()
                // Here a missing or non-JSON error body gives the fixed text "Upload dokumen
                // gagal" rather than the raw body the other methods fall back to.
                val errorMessage = try {
                    JSONObject(errorBody ?: "").getString("message")
                } catch (e: Exception) {
                    "Upload dokumen gagal"
                }
                NetworkResult.Error(errorMessage)
            }
        } catch (e: Exception) {
            // An exception with a null message yields the default "Terjadi kesalahan saat upload
            // dokumen".
            NetworkResult.Error(e.message ?: "Terjadi kesalahan saat upload dokumen")
        }
    }
}

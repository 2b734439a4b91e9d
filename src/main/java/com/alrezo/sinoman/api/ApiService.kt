/*
 * Declares the app's HTTP endpoints for Retrofit, which ApiClient turns into a working
 * implementation whose paths resolve against its base URL. Each method is a suspend call returning
 * Response. A non-2xx status therefore comes back as a value to check with isSuccessful, while
 * network failures still throw. Methods with a token parameter send that string verbatim as the
 * Authorization header. The others rely only on ApiClient's interceptor, which adds a bearer
 * header from TokenManager when one is stored.
 */
package com.alrezo.sinoman.api

import com.alrezo.sinoman.api.models.AppVersion
import com.alrezo.sinoman.api.models.BspsDetailResponse
import com.alrezo.sinoman.api.models.BspsPendaftarListResponse
import com.alrezo.sinoman.api.models.ExtendedProfileData
import com.alrezo.sinoman.api.models.FormSubmissionRequest
import com.alrezo.sinoman.api.models.FormSubmissionResponse
import com.alrezo.sinoman.api.models.GetSubmissionsResponse
import com.alrezo.sinoman.api.models.LoginRequest
import com.alrezo.sinoman.api.models.LoginResponse
import com.alrezo.sinoman.api.models.MessageResponse
import com.alrezo.sinoman.api.models.PasswordChangeAdminRequest
import com.alrezo.sinoman.api.models.PasswordChangeRequest
import com.alrezo.sinoman.api.models.PasswordResetRequest
import com.alrezo.sinoman.api.models.PasswordResetVerifyRequest
import com.alrezo.sinoman.api.models.PembangunanBaruRequest
import com.alrezo.sinoman.api.models.PembangunanBaruResponse
import com.alrezo.sinoman.api.models.PerbaikanFormRequest
import com.alrezo.sinoman.api.models.PerbaikanFormResponse
import com.alrezo.sinoman.api.models.PkpValidationRequest
import com.alrezo.sinoman.api.models.PkpValidationResponse
import com.alrezo.sinoman.api.models.ProfileImageResponse
import com.alrezo.sinoman.api.models.ProfileUpdateRequest
import com.alrezo.sinoman.api.models.RegisterRequest
import com.alrezo.sinoman.api.models.RegisterResponse
import com.alrezo.sinoman.api.models.ResendVerificationRequest
import com.alrezo.sinoman.api.models.RtlhDetailResponse
import com.alrezo.sinoman.api.models.RtlhPendaftarListResponse
import com.alrezo.sinoman.api.models.RusunDetailResponse
import com.alrezo.sinoman.api.models.RusunPendaftarListResponse
import com.alrezo.sinoman.api.models.SubmissionStatusResponse
import com.alrezo.sinoman.api.models.UpdateBspsStatusRequest
import com.alrezo.sinoman.api.models.UpdateCheckResponse
import com.alrezo.sinoman.api.models.UpdateStatusRequest
import com.alrezo.sinoman.api.models.UserResponse
import com.alrezo.sinoman.api.models.VerifyEmailRequest
import kotlin.Unit
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    // Auth endpoints
    @POST("auth/register")
    suspend fun register(@Body registerRequest: RegisterRequest): Response<RegisterResponse>

    /**
     * Has no token parameter, because the credentials travel in the JSON body. Any Authorization
     * header here comes only from the interceptor.
     */
    @POST("auth/login")
    suspend fun login(@Body loginRequest: LoginRequest): Response<LoginResponse>

    /**
     * Returns UserResponse, the same model as getUserProfile and updateProfile. In contrast,
     * resendVerificationCode and the password-reset calls return MessageResponse.
     */
    @POST("auth/verify-email")
    suspend fun verifyEmail(@Body verifyRequest: VerifyEmailRequest): Response<UserResponse>

    @POST("auth/resend-verification")
    suspend fun resendVerificationCode(@Body resendRequest: ResendVerificationRequest): Response<MessageResponse>

    /**
     * Neither reset call takes a token parameter, so both can be made without a stored session.
     */
    @POST("auth/forgot-password")
    suspend fun requestPasswordReset(@Body request: PasswordResetRequest): Response<MessageResponse>

    @POST("auth/reset-password")
    suspend fun resetPassword(@Body request: PasswordResetVerifyRequest): Response<MessageResponse>

    /**
     * Posts to the same path as changePasswordAdmin. On the wire the two differ only in the JSON
     * that Gson builds from PasswordChangeRequest versus PasswordChangeAdminRequest.
     */
    @POST("auth/change-password")
    suspend fun changePassword(
        @Header("Authorization") token: String,
        @Body changePasswordRequest: PasswordChangeRequest
    ): Response<MessageResponse>

    /**
     * A GET with no id: the only identifying input sent is the Authorization header.
     */
    @GET("auth/user")
    suspend fun getUserProfile(
        @Header("Authorization") token: String
    ): Response<UserResponse>

    /**
     * A PUT with the whole ProfileUpdateRequest serialized as JSON. It returns a UserResponse,
     * like getUserProfile.
     */
    @PUT("user/profile/update")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Body updateRequest: ProfileUpdateRequest
    ): Response<UserResponse>

    /**
     * The caller builds the Part, including its form field name and file name, for example with
     * MultipartBody.Part.createFormData. Retrofit then sends it as multipart/form-data.
     */
    @Multipart
    @POST("user/profile/upload-image")
    suspend fun uploadProfileImage(
        @Header("Authorization") token: String,
        @Part image: MultipartBody.Part
    ): Response<ProfileImageResponse>

    /**
     * Response<Unit> discards any body, so only the status code and headers remain for the caller
     * to inspect.
     */
    @POST("auth/logout")
    suspend fun logout(@Header("Authorization") token: String): Response<Unit>

    /**
     * Takes no token parameter and no arguments; compare checkForUpdate, which sends the current
     * version code as a query parameter.
     */
    @GET("app/latest-version")
    suspend fun getLatestVersion(): Response<AppVersion>

    @Multipart
    @POST
    suspend fun uploadDocument(
        @Url endpoint: String,
        @Part document: MultipartBody.Part
    ): Response<MessageResponse>

    // PKP

    @POST("pkp/validate-nik")
    suspend fun validateNikPkp(
        @Header("Authorization") token: String,
        @Body nikRequest: PkpValidationRequest
    ): Response<PkpValidationResponse>

    /**
     * Takes the same PkpValidationRequest body type as validateNikPkp but returns only a
     * MessageResponse.
     */
    @POST("pkp/clear-cache")
    suspend fun clearPkpCache(
        @Header("Authorization") token: String,
        @Body nikRequest: PkpValidationRequest
    ): Response<MessageResponse>

    // Form Registrasi endpoints
    @POST("form/submit")
    suspend fun submitFormData(
        @Header("Authorization") token: String,
        @Body formRequest: FormSubmissionRequest
    ): Response<FormSubmissionResponse>

    // Form Perbaikan
    @POST("form/submit-perbaikan")
    suspend fun submitPerbaikanForm(
        @Header("Authorization") token: String,
        @Body formRequest: PerbaikanFormRequest
    ): Response<PerbaikanFormResponse>

    // Form Pembangunan
    @POST("form/submit-pembangunan-baru")
    suspend fun submitPembangunanBaruForm(
        @Header("Authorization") token: String,
        @Body formRequest: PembangunanBaruRequest
    ): Response<PembangunanBaruResponse>

    /**
     * Both path values are URL-encoded as single segments, so a slash inside one cannot add
     * segments. For example, kategori "a" and idPendaftaran "12" give form/upload-photo/a/12. The
     * body is Unit, so success is judged by status alone.
     */
    @Multipart
    @POST("form/upload-photo/{kategori}/{idPendaftaran}")
    suspend fun uploadFotoRTLH(
        @Header("Authorization") token: String,
        @Path("kategori") kategori: String,
        @Path("idPendaftaran") idPendaftaran: String,
        @Part foto: MultipartBody.Part
    ): Response<Unit>

    // Untuk form pembangunan baru
    @Multipart
    @POST("form/upload-photo-pembangunan/{idPembangunan}")
    suspend fun uploadFotoPembangunanBaru(
        @Header("Authorization") token: String,
        @Path("idPembangunan") idPembangunan: String,
        @Part foto: MultipartBody.Part
    ): Response<Unit>

    /**
     * Takes no id. The only identifying input sent is the Authorization header.
     */
    @GET("form/check-submission")
    suspend fun checkSubmissionStatus(
        @Header("Authorization") token: String
    ): Response<SubmissionStatusResponse>

    /**
     * A POST with no body and no id, rather than a DELETE. As with checkSubmissionStatus, only the
     * Authorization header distinguishes one caller's request from another's.
     */
    @POST("form/delete-rejected")
    suspend fun deleteRejectedRegistration(
        @Header("Authorization") token: String
    ): Response<MessageResponse>

    /**
     * Shares auth/change-password with changePassword and differs only in its request body type.
     */
    @POST("auth/change-password")
    suspend fun changePasswordAdmin(
        @Header("Authorization") token: String,
        @Body changePasswordRequest: PasswordChangeAdminRequest
    ): Response<MessageResponse>

    // RTLH Admin endpoints
    @GET("admin/rtlh/pendaftar")
    suspend fun getRtlhPendaftarList(
        @Header("Authorization") token: String
    ): Response<RtlhPendaftarListResponse>

    // Detail RTLH
    @GET("admin/rtlh/{id}/detail")
    suspend fun getRtlhDetail(
        @Header("Authorization") token: String,
        @Path("id") rtlhId: Int
    ): Response<RtlhDetailResponse>

    // Update Status RTLH
    @PUT("admin/rtlh/{id}/status")
    suspend fun updateRtlhStatus(
        @Header("Authorization") token: String,
        @Path("id") rtlhId: Int,
        @Body request: UpdateStatusRequest
    ): Response<MessageResponse>

    // Data profil lengkap user
    @GET("users/{userId}/profile")
    suspend fun getExtendedProfileData(
        @Header("Authorization") token: String,
        @Path("userId") userId: Int
    ): Response<ExtendedProfileData>

    /**
     * The Int id is converted with toString into the path, so 7 becomes admin/rtlh/7. The RTLH
     * list, detail and status calls build their paths the same way.
     */
    @DELETE("admin/rtlh/{id}")
    suspend fun deleteRtlhRegistration(
        @Header("Authorization") token: String,
        @Path("id") rtlhId: Int
    ): Response<MessageResponse>

    // Versioning
    @POST("app/check-update")
    suspend fun checkForUpdate(@Query("version_code") versionCode: Int): Response<UpdateCheckResponse>

    /**
     * Like checkSubmissionStatus, sends nothing beyond the Authorization header. The trailing
     * comma after the single parameter is ordinary Kotlin syntax.
     */
    @GET("form/submissions")
    suspend fun getFormSubmissions(
        @Header("Authorization") token: String,
    ): Response<GetSubmissionsResponse>

    // ==================== BSPS Admin Endpoints ====================

    // BSPS Pendaftar List
    @GET("admin/bsps/pendaftar")
    suspend fun getBspsPendaftarList(
        @Header("Authorization") token: String
    ): Response<BspsPendaftarListResponse>

    /**
     * Gson writes the map as a flat JSON object, so mapOf("a" to "b") becomes {"a":"b"} and an
     * empty map sends {}. It returns the same BspsPendaftarListResponse type as the unfiltered GET
     * list.
     */
    @POST("admin/bsps/pendaftar/filter")
    suspend fun getFilteredBspsPendaftarList(
        @Header("Authorization") token: String,
        @Body lokasi: Map<String, String>
    ): Response<BspsPendaftarListResponse>

    // BSPS Detail
    @GET("admin/bsps/{id}/detail")
    suspend fun getBspsDetail(
        @Header("Authorization") token: String,
        @Path("id") bspsId: Int
    ): Response<BspsDetailResponse>

    // Update BSPS Status
    @PUT("admin/bsps/{id}/status")
    suspend fun updateBspsStatus(
        @Header("Authorization") token: String,
        @Path("id") bspsId: Int,
        @Body request: UpdateBspsStatusRequest
    ): Response<MessageResponse>

    // ==================== RUSUN Admin Endpoints ====================

    // RUSUN Pendaftar List
    @GET("admin/rusun/pendaftar")
    suspend fun getRusunPendaftarList(
        @Header("Authorization") token: String
    ): Response<RusunPendaftarListResponse>

    // RUSUN Detail
    @GET("admin/rusun/{id}/detail")
    suspend fun getRusunDetail(
        @Header("Authorization") token: String,
        @Path("id") rusunId: Int
    ): Response<RusunDetailResponse>

    // Update RUSUN Status
    @PUT("admin/rusun/{id}/status")
    suspend fun updateRusunStatus(
        @Header("Authorization") token: String,
        @Path("id") rusunId: Int,
        @Body request: UpdateStatusRequest
    ): Response<MessageResponse>

    /**
     * Mirrors deleteRtlhRegistration for RUSUN ids, using a DELETE with the id as a path segment
     * and a MessageResponse result.
     */
    @DELETE("admin/rusun/{id}")
    suspend fun deleteRusunRegistration(
        @Header("Authorization") token: String,
        @Path("id") rusunId: Int
    ): Response<MessageResponse>
}

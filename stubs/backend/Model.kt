// Stand-in for the Sinoman app's REST backend, used for tests and manual runs (not part of the app).
// This file: the in-memory records, the seed file's shape and small JSON helpers.
package com.alrezo.sinoman.stub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date

val ADMIN_ROLES = setOf("lurah", "camat", "dukuh", "superadmin")

fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

class User(
    var id: Int = 0,
    var name: String = "",
    var email: String = "",
    var password: String = "",
    var phone: String? = null,
    var role: String = "user",
    @SerializedName("about_me") var aboutMe: String? = null,
    /** Relative path of the uploaded picture ("uploads/3/me.jpg"), made absolute per request. */
    @SerializedName("profile_image") var profileImage: String? = null,
    @SerializedName("email_verified") var emailVerified: Int = 1,
    var padukuhan: String? = null,
    var kelurahan: String? = null,
    var kapanewon: String? = null,
    @SerializedName("created_at") var createdAt: String = now(),
    @SerializedName("updated_at") var updatedAt: String? = null,
)

class Photo(var id: Int = 0, var kategori: String = "", var path: String = "")

/** An RTLH or RUSUN registration; `form` is the form/submit body as the app sent it. */
class Registration(
    var id: Int = 0,
    @SerializedName("user_id") var userId: Int? = null,
    var status: String = "UNDER_REVIEW",
    @SerializedName("created_at") var createdAt: String = now(),
    @SerializedName("updated_at") var updatedAt: String? = null,
    var form: JsonObject = JsonObject(),
    var photos: MutableList<Photo> = mutableListOf(),
    var documents: MutableList<Photo> = mutableListOf(),
) {
    val jenis: String get() = form.s("jenis_bantuan")?.uppercase() ?: "RTLH"
    val idPendaftaran: String get() = "%s-%05d".format(jenis, id)
}

/** BSPS record; field names are the wire names. */
class Bsps(
    @SerializedName("id_gunkid") var id: Int = 0,
    @SerializedName("kepala_rumah_tangga") var nama: String? = null,
    @SerializedName("no_kk") var noKk: String? = null,
    var padukuhan: String? = null,
    var kalurahan: String? = null,
    var kapanewon: String? = null,
    var status: String? = null,
    var createdAt: String? = now(),
)

class PkpRecord(var nik: String = "", var nama: String? = null, var status: String = "", var keterangan: String? = null)

class AppVersionRec(
    var id: Int = 0,
    @SerializedName("version_code") var versionCode: Int = 0,
    @SerializedName("version_name") var versionName: String = "",
    @SerializedName("release_notes") var releaseNotes: String? = null,
    /** Relative ("downloads/x.apk", served here) or absolute. */
    @SerializedName("download_url") var downloadUrl: String = "",
    @SerializedName("is_mandatory") var isMandatory: Boolean = false,
    @SerializedName("min_supported_version") var minSupportedVersion: Int = 1,
    @SerializedName("created_at") var createdAt: String = now(),
    @SerializedName("updated_at") var updatedAt: String? = null,
)

class Seed(
    var users: List<User> = listOf(),
    var registrations: List<Registration> = listOf(),
    var bsps: List<Bsps> = listOf(),
    var pkp: List<PkpRecord> = listOf(),
    var versions: List<AppVersionRec> = listOf(),
)

class StoredFile(val type: String, val bytes: ByteArray)

data class Mail(val to: String, val subject: String, val body: String, val code: String?)

class Code(val code: String, val expires: Long)

private fun JsonObject.prim(k: String): JsonElement? = get(k)?.takeIf { it.isJsonPrimitive }
fun JsonObject.s(k: String): String? = prim(k)?.asString
fun JsonObject.d(k: String): Double? = prim(k)?.asString?.toDoubleOrNull()
fun JsonObject.i(k: String): Int? = d(k)?.toInt()
fun JsonObject.l(k: String): Long? = d(k)?.toLong()
fun JsonObject.o(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject

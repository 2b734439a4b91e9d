// Stand-in for the Sinoman app's REST backend, used for tests and manual runs (not part of the app).
// This file: the in-memory state and every endpoint of the app's ApiService (paths under /api/),
// plus the uploaded files (/uploads/...) and APK downloads (/downloads/...).
package com.alrezo.sinoman.stub

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Keeps all state in memory, copied from the seed when constructed, and answers each request
 * through route, which picks a handler by method and path; handlers report error statuses by
 * throwing ApiErr. Register and login issue a random bearer token that tokens maps to a user id,
 * and auth and admin look that id up on later calls. Uploaded and APK bytes sit in files under the
 * same path the GET routes serve them from. Every mail is appended to outbox and timestamps its
 * address, which resend and forgot check against resendCooldownSeconds.
 */
class Backend(seed: Seed) {
    val users = seed.users.toMutableList()
    val regs = seed.registrations.toMutableList()
    val bsps = seed.bsps.toMutableList()
    val pkp = seed.pkp.associateBy { it.nik }
    val versions = seed.versions.toMutableList()
    val perbaikan = mutableListOf<JsonObject>()
    val pembangunan = mutableListOf<JsonObject>()
    val files = HashMap<String, StoredFile>()
    val tokens = HashMap<String, Int>()
    val outbox = mutableListOf<Mail>()
    private val codes = HashMap<String, Code>()        // "verify:<email>" / "reset:<email>"
    private val lastMail = HashMap<String, Long>()
    private val failedLogins = HashMap<String, Int>()
    private val lockedUntil = HashMap<String, Long>()
    private val pkpCache = HashMap<String, Map<String, Any?>>()
    private var nextId = 1000
    var resendCooldownSeconds = 60

    init {
        versions.forEach { v ->
            if (!v.downloadUrl.startsWith("http")) files[v.downloadUrl] = StoredFile(APK, fakeApk(v.versionName))
        }
    }

    private fun id() = ++nextId

    // ---------------------------------------------------------------- routing
    fun route(c: Call): Reply = when {
        c.match("GET", "uploads/{id}/{name}") || c.match("GET", "downloads/{name}") ->
            files[c.segs.joinToString("/")]?.let { Reply(200, bytes = it.bytes, type = it.type) }
                ?: throw ApiErr(404, "File tidak ditemukan")
        c.match("POST", "api/auth/register") -> register(c)
        c.match("POST", "api/auth/login") -> login(c)
        c.match("POST", "api/auth/verify-email") -> verifyEmail(c)
        c.match("POST", "api/auth/resend-verification") -> resend(c)
        c.match("POST", "api/auth/forgot-password") -> forgot(c)
        c.match("POST", "api/auth/reset-password") -> reset(c)
        c.match("POST", "api/auth/change-password") -> changePassword(c)
        c.match("GET", "api/auth/user") -> ok(mapOf("user" to userJson(auth(c), c), "message" to "OK"))
        c.match("POST", "api/auth/logout") -> { auth(c); tokens.remove(c.bearer()); msg("Logout berhasil") }
        c.match("PUT", "api/user/profile/update") -> updateProfile(c)
        c.match("POST", "api/user/profile/upload-image") -> uploadProfileImage(c)
        c.match("GET", "api/users/{userId}/profile") -> extendedProfile(c)
        c.match("GET", "api/app/latest-version") -> ok(versionJson(newest(), c))
        c.match("POST", "api/app/check-update") -> checkUpdate(c)
        c.match("POST", "api/pkp/validate-nik") -> validateNik(c)
        c.match("POST", "api/pkp/clear-cache") -> clearCache(c)
        c.match("POST", "api/form/submit") -> submit(c)
        c.match("POST", "api/form/submit-perbaikan") -> submitPerbaikan(c)
        c.match("POST", "api/form/submit-pembangunan-baru") -> submitPembangunan(c)
        c.match("POST", "api/form/upload-photo/{kategori}/{id}") -> uploadPhoto(c)
        c.match("POST", "api/form/upload-photo-pembangunan/{id}") -> uploadPembangunanPhoto(c)
        c.match("POST", "api/form/upload-document-rtlh/{type}/{id}") -> uploadDocument(c, "RTLH")
        c.match("POST", "api/form/upload-document-rusun/{type}/{id}") -> uploadDocument(c, "RUSUN")
        c.match("GET", "api/form/check-submission") -> checkSubmission(c)
        c.match("POST", "api/form/delete-rejected") -> deleteRejected(c)
        c.match("GET", "api/form/submissions") -> submissions(c)
        c.match("GET", "api/admin/{jenis}/pendaftar") && c.p["jenis"] in JENIS -> regList(c)
        c.match("GET", "api/admin/{jenis}/{id}/detail") && c.p["jenis"] in JENIS -> ok(detail(c))
        c.match("PUT", "api/admin/{jenis}/{id}/status") && c.p["jenis"] in JENIS -> regStatus(c)
        c.match("DELETE", "api/admin/{jenis}/{id}") && c.p["jenis"] in JENIS -> regDelete(c)
        c.match("GET", "api/admin/bsps/pendaftar") -> { admin(c); ok(list(bsps, "Data BSPS")) }
        c.match("POST", "api/admin/bsps/pendaftar/filter") -> bspsFilter(c)
        c.match("GET", "api/admin/bsps/{id}/detail") -> { admin(c); ok(mapOf("success" to true, "message" to "Detail BSPS", "data" to bspsById(c))) }
        c.match("PUT", "api/admin/bsps/{id}/status") -> bspsStatus(c)
        else -> throw ApiErr(404, "Endpoint tidak ditemukan: ${c.method} /${c.segs.joinToString("/")}")
    }

    private fun ok(body: Any?, code: Int = 200) = Reply(code, body)
    private fun msg(m: String) = ok(mapOf("success" to true, "message" to m))
    private fun list(data: List<Any?>, m: String) = mapOf("success" to true, "message" to m, "data" to data)

    // ---------------------------------------------------------------- auth helpers
    fun auth(c: Call): User = c.bearer()?.let { tokens[it] }?.let { id -> users.find { it.id == id } }
        ?: throw ApiErr(401, "Unauthenticated.")

    private fun admin(c: Call): User = auth(c).also { if (it.role !in ADMIN_ROLES) throw ApiErr(403, "Akses hanya untuk admin") }

    fun userByEmail(email: String?) = users.find { it.email.equals(email?.trim(), true) }

    private fun newToken(u: User) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.id }

    fun userJson(u: User, c: Call) = mapOf(
        "id" to u.id, "name" to u.name, "email" to u.email, "phone" to u.phone, "role" to u.role,
        "about_me" to u.aboutMe, "profile_image" to c.abs(u.profileImage), "created_at" to u.createdAt,
        "updated_at" to (u.updatedAt ?: u.createdAt), "email_verified" to u.emailVerified, "padukuhan" to u.padukuhan,
        "kelurahan" to u.kelurahan, "kapanewon" to u.kapanewon,
    )

    private fun mail(to: String, subject: String, body: String, code: String? = null) {
        outbox += Mail(to, subject, body, code)
        lastMail[to.lowercase()] = System.currentTimeMillis()
        println("[stub mail] to=$to subject=\"$subject\" $body")
    }

    private fun sendCode(kind: String, u: User) {
        val code = "%06d".format((0..999_999).random())
        codes["$kind:${u.email.lowercase()}"] = Code(code, System.currentTimeMillis() + 15 * 60_000)
        val what = if (kind == "verify") "verifikasi email" else "reset password"
        mail(u.email, "Kode $what Sinoman", "Kode $what Anda: $code (berlaku 15 menit)", code)
    }

    private fun cooldown(email: String) {
        val left = (lastMail[email.lowercase()] ?: 0) + resendCooldownSeconds * 1000L - System.currentTimeMillis()
        if (left > 0) throw ApiErr(429, "Terlalu banyak permintaan. Coba lagi dalam ${(left + 999) / 1000} detik.")
    }

    /** Checks a mailed code; a wrong or expired one is a 422 on [field]. */
    private fun useCode(kind: String, email: String, given: String?, field: String) {
        val c = codes["$kind:${email.lowercase()}"]
        val e = Errs()
        if (c == null || c.code != given?.trim()) e.add(field, "Kode tidak valid")
        else if (c.expires < System.currentTimeMillis()) e.add(field, "Kode sudah kedaluwarsa")
        e.check()
        codes.remove("$kind:${email.lowercase()}")
    }

    private fun checkNewPassword(e: Errs, pw: String?, confirm: String?, needConfirm: Boolean = true) {
        if ((pw?.length ?: 0) < 8) e.add("password", "Password minimal 8 karakter")
        else if (needConfirm && pw != confirm) e.add("password_confirmation", "Konfirmasi password tidak cocok")
    }

    // ---------------------------------------------------------------- auth endpoints
    private fun register(c: Call): Reply {
        val b = c.json()
        val e = Errs()
        val email = b.s("email")?.trim()?.lowercase()
        if (b.s("name").isNullOrBlank()) e.add("name", "Nama wajib diisi")
        if (email == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) e.add("email", "Format email tidak valid")
        else if (userByEmail(email) != null) e.add("email", "Email sudah terdaftar")
        if (b.s("phone").isNullOrBlank()) e.add("phone", "Nomor telepon wajib diisi")
        checkNewPassword(e, b.s("password"), b.s("password_confirmation"))
        e.check()
        val u = User(id(), b.s("name")!!.trim(), email!!, b.s("password")!!, b.s("phone"), "user", emailVerified = 0)
        users += u
        sendCode("verify", u)
        return ok(mapOf("token" to newToken(u), "user" to userJson(u, c),
            "message" to "Registrasi berhasil. Kode verifikasi telah dikirim ke email Anda.", "verification_required" to true), 201)
    }

    private fun login(c: Call): Reply {
        val b = c.json()
        val e = Errs()
        if (b.s("email").isNullOrBlank()) e.add("email", "Email wajib diisi")
        if (b.s("password").isNullOrBlank()) e.add("password", "Password wajib diisi")
        e.check()
        val key = b.s("email")!!.trim().lowercase()
        if ((lockedUntil[key] ?: 0) > System.currentTimeMillis())
            throw ApiErr(423, "Akun dikunci sementara karena terlalu banyak percobaan login gagal. Coba lagi nanti.")
        val u = userByEmail(key)
        if (u == null || u.password != b.s("password")) {
            val n = (failedLogins[key] ?: 0) + 1
            failedLogins[key] = n
            if (n >= 5) {
                failedLogins.remove(key); lockedUntil[key] = System.currentTimeMillis() + 15 * 60_000
                throw ApiErr(423, "Akun dikunci selama 15 menit karena 5 kali gagal login.")
            }
            throw ApiErr(401, "Email atau password salah")
        }
        failedLogins.remove(key)
        val verified = u.emailVerified == 1
        return ok(mapOf("token" to newToken(u), "user" to userJson(u, c),
            "message" to if (verified) "Login berhasil" else "Email belum diverifikasi", "verification_required" to !verified))
    }

    private fun verifyEmail(c: Call): Reply {
        val b = c.json()
        val u = userByEmail(b.s("email")) ?: invalid("email", "Email tidak terdaftar")
        if (u.emailVerified != 1) {
            useCode("verify", u.email, b.s("verification_code"), "verification_code")
            u.emailVerified = 1; u.updatedAt = now()
        }
        return ok(mapOf("user" to userJson(u, c), "message" to "Email berhasil diverifikasi"))
    }

    private fun resend(c: Call): Reply {
        val u = userByEmail(c.json().s("email")) ?: invalid("email", "Email tidak terdaftar")
        if (u.emailVerified == 1) invalid("email", "Email sudah diverifikasi")
        cooldown(u.email)
        sendCode("verify", u)
        return msg("Kode verifikasi baru telah dikirim ke email Anda")
    }

    private fun forgot(c: Call): Reply {
        val u = userByEmail(c.json().s("email")) ?: invalid("email", "Email tidak terdaftar")
        cooldown(u.email)
        if (u.role in ADMIN_ROLES) {
            // Admin accounts get the default password back (ForgotPasswordActivity's admin branch).
            u.password = DEFAULT_ADMIN_PASSWORD; u.updatedAt = now()
            mail(u.email, "Reset password admin Sinoman", "Password admin direset ke default: $DEFAULT_ADMIN_PASSWORD")
            return ok(mapOf("success" to true, "message" to "Password admin telah direset ke default", "is_admin" to true))
        }
        sendCode("reset", u)
        // Must not contain "admin", "otomatis" or "default": the app would take the admin branch.
        return ok(mapOf("success" to true, "message" to "Kode reset telah dikirim ke email Anda", "is_admin" to false))
    }

    private fun reset(c: Call): Reply {
        val b = c.json()
        val u = userByEmail(b.s("email")) ?: invalid("email", "Email tidak terdaftar")
        val e = Errs()
        checkNewPassword(e, b.s("password"), b.s("password_confirmation"))
        e.check()
        useCode("reset", u.email, b.s("reset_code"), "reset_code")
        u.password = b.s("password")!!; u.updatedAt = now()
        tokens.values.removeIf { it == u.id }
        return msg("Password berhasil direset. Silakan login dengan password baru.")
    }

    private fun changePassword(c: Call): Reply {
        val u = auth(c)
        val b = c.json()
        val e = Errs()
        if (b.has("current_password")) {
            if (b.s("current_password") != u.password) e.add("current_password", "Password saat ini salah")
            checkNewPassword(e, b.s("password"), b.s("password_confirmation"))
        } else if (u.role in ADMIN_ROLES) {
            // Admin dialog: only the new password ("password"; "new_password" also accepted).
            checkNewPassword(e, b.s("password") ?: b.s("new_password"), null, needConfirm = false)
        } else e.add("current_password", "Password saat ini wajib diisi")
        e.check()
        u.password = (b.s("password") ?: b.s("new_password"))!!; u.updatedAt = now()
        return msg("Password berhasil diubah")
    }

    // ---------------------------------------------------------------- profile
    private fun updateProfile(c: Call): Reply {
        val u = auth(c)
        val b = c.json()
        if (b.has("name") && b.s("name").isNullOrBlank()) invalid("name", "Nama wajib diisi")
        b.s("name")?.let { u.name = it.trim() }
        b.s("phone")?.let { u.phone = it }
        b.s("about")?.let { u.aboutMe = it }
        u.updatedAt = now()
        return ok(mapOf("user" to userJson(u, c), "message" to "Profil berhasil diperbarui"))
    }

    private fun store(part: Part): String {
        val path = "uploads/${id()}/" + (part.filename ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }
        files[path] = StoredFile(part.type, part.data)
        return path
    }

    private fun uploadProfileImage(c: Call): Reply {
        val u = auth(c)
        val part = c.parts().firstOrNull { it.filename != null && it.data.isNotEmpty() }
            ?: invalid("image", "Gambar wajib diunggah")
        u.profileImage = store(part); u.updatedAt = now()
        return ok(mapOf("success" to true, "imageUrl" to c.abs(u.profileImage), "message" to "Foto profil berhasil diunggah"))
    }

    private fun extendedProfile(c: Call): Reply {
        val me = auth(c)
        val u = users.find { it.id == c.intParam("userId") } ?: throw ApiErr(404, "User tidak ditemukan")
        if (u.id != me.id && me.role !in ADMIN_ROLES) throw ApiErr(403, "Akses ditolak")
        val filled = listOf(u.name, u.phone, u.aboutMe, u.profileImage).count { !it.isNullOrBlank() }
        return ok(mapOf("userId" to u.id, "about" to u.aboutMe, "phone" to u.phone,
            "profileImageUrl" to c.abs(u.profileImage), "completionPercentage" to filled * 25))
    }

    // ---------------------------------------------------------------- versions
    fun newest(): AppVersionRec = versions.maxByOrNull { it.versionCode } ?: throw ApiErr(404, "Belum ada versi aplikasi")

    private fun versionJson(v: AppVersionRec, c: Call) = mapOf(
        "id" to v.id, "version_code" to v.versionCode, "version_name" to v.versionName, "release_notes" to v.releaseNotes,
        "download_url" to c.abs(v.downloadUrl), "is_mandatory" to v.isMandatory,
        "min_supported_version" to v.minSupportedVersion, "created_at" to v.createdAt, "updated_at" to (v.updatedAt ?: v.createdAt),
    )

    private fun checkUpdate(c: Call): Reply {
        val code = c.query("version_code")?.toIntOrNull()
            ?: invalid("version_code", "version_code wajib berupa angka")
        val v = newest()
        val available = v.versionCode > code
        val supported = code >= v.minSupportedVersion
        return ok(mapOf("update_available" to available, "is_mandatory" to (available && (v.isMandatory || !supported)),
            "is_supported" to supported, "version" to versionJson(v, c),
            "message" to if (available) "Versi ${v.versionName} tersedia" else "Aplikasi sudah versi terbaru"))
    }

    fun addVersion(code: Int, name: String, notes: String?, mandatory: Boolean, minSupported: Int, apk: ByteArray?): AppVersionRec {
        val v = AppVersionRec(id(), code, name, notes, "downloads/sinoman-$name.apk", mandatory, minSupported)
        files[v.downloadUrl] = StoredFile(APK, apk ?: fakeApk(name))
        versions += v
        return v
    }

    /** A small zip standing in for an APK body. */
    private fun fakeApk(name: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("AndroidManifest.xml"))
            z.write("<!-- stand-in APK of Sinoman $name served by the backend stub -->".toByteArray())
            z.closeEntry()
        }
    }.toByteArray()

    // ---------------------------------------------------------------- PKP
    private fun nik(c: Call): String = c.json().s("nik")?.trim()?.takeIf { Regex("\\d{16}").matches(it) }
        ?: invalid("nik", "NIK harus 16 digit angka")

    private fun validateNik(c: Call): Reply {
        auth(c)
        val nik = nik(c)
        val cached = pkpCache[nik]
        val data = cached ?: pkp[nik].let { r ->
            mapOf("nik" to nik, "nama" to r?.nama, "status" to (r?.status ?: "PERLU_VERIFIKASI"),
                "keterangan" to (r?.keterangan ?: "NIK tidak ditemukan di data PKP, perlu verifikasi manual"),
                "validated_at" to now())
        }.also { pkpCache[nik] = it }
        return ok(mapOf("success" to true, "data" to data, "cached" to (cached != null),
            "message" to if (cached != null) "Hasil validasi dari cache" else "Validasi NIK berhasil",
            "manual_check_url" to if (data["status"] == "PERLU_VERIFIKASI") MANUAL_CHECK_URL else null,
            "retry_after" to null, "errors" to null))
    }

    private fun clearCache(c: Call): Reply {
        auth(c)
        val nik = nik(c)
        return msg(if (pkpCache.remove(nik) != null) "Cache NIK $nik dihapus" else "Tidak ada cache untuk NIK $nik")
    }

    // ---------------------------------------------------------------- citizen forms
    private fun required(b: JsonObject, keys: List<String>, e: Errs) =
        keys.forEach { if (b.s(it).isNullOrBlank()) e.add(it, "$it wajib diisi") }

    private fun submit(c: Call): Reply {
        val u = auth(c)
        val b = c.json()
        val e = Errs()
        required(b, listOf("nama", "nik", "jenis_bantuan"), e)
        val jenis = b.s("jenis_bantuan")?.uppercase()
        if (b.s("nik") != null && !Regex("\\d{16}").matches(b.s("nik")!!)) e.add("nik", "NIK harus 16 digit angka")
        if (jenis != null && jenis !in listOf("RTLH", "RUSUN")) e.add("jenis_bantuan", "Jenis bantuan harus RTLH atau RUSUN")
        if (b.o("lokasi") == null) e.add("lokasi", "Lokasi wajib diisi")
        if (jenis == "RTLH" && b.o("pertanyaan_rtlh") == null) e.add("pertanyaan_rtlh", "Jawaban pertanyaan RTLH wajib diisi")
        if (jenis == "RUSUN" && b.o("pertanyaan_rusun") == null) e.add("pertanyaan_rusun", "Jawaban pertanyaan RUSUN wajib diisi")
        e.check()
        if (regs.any { it.form.s("nik") == b.s("nik") && it.status != "REJECTED" })
            invalid("nik", "NIK sudah terdaftar")
        b.addProperty("jenis_bantuan", jenis)
        val r = Registration(id(), u.id, form = b)
        regs += r
        return ok(mapOf("success" to true, "message" to "Pendaftaran berhasil dikirim", "data" to mapOf(
            "id_pendaftaran" to r.idPendaftaran, "jenis_bantuan" to r.jenis,
            "tanggal_pendaftaran" to date(r), "status" to r.status)), 201)
    }

    private fun submitPerbaikan(c: Call): Reply {
        val u = auth(c)
        val b = c.json()
        val e = Errs()
        required(b, listOf("nama_lengkap", "nomor_kk", "jenis_kelamin", "nomor_telepon", "alamat_lokasi", "kabupaten",
            "kecamatan", "kelurahan", "padukuhan", "tahun_perbaikan", "bagian_diperbaiki", "sumber_dana",
            "jenis_atap", "jenis_dinding", "jenis_lantai"), e)
        if ((b.l("biaya_perbaikan") ?: 0) <= 0) e.add("biaya_perbaikan", "Biaya perbaikan wajib diisi")
        e.check()
        val id = id()
        b.addProperty("id", id); b.addProperty("user_id", u.id); b.addProperty("status", "UNDER_REVIEW"); b.addProperty("created_at", now())
        perbaikan += b
        return ok(mapOf("success" to true, "message" to "Data perbaikan berhasil dikirim",
            "data" to mapOf("id" to id, "tahun_perbaikan" to b.s("tahun_perbaikan"), "status" to "UNDER_REVIEW")), 201)
    }

    private fun submitPembangunan(c: Call): Reply {
        val u = auth(c)
        val b = c.json()
        val e = Errs()
        required(b, listOf("nama_kab_kota", "kecamatan", "kelurahan_desa"), e)
        for (k in listOf("jumlah_pembangunan", "estimasi_harga", "luas_tanah", "luas_bangunan"))
            if ((b.d(k) ?: 0.0) <= 0) e.add(k, "$k harus lebih dari 0")
        if (b.s("pengembangan") == null && b.s("non_pengembangan") == null) e.add("pengembangan", "Sumber dana wajib dipilih")
        e.check()
        val id = id()
        b.addProperty("id", id); b.addProperty("user_id", u.id); b.addProperty("status", "UNDER_REVIEW"); b.addProperty("created_at", now())
        pembangunan += b
        val data = mapOf("id" to id, "nama_kab_kota" to b.s("nama_kab_kota"), "kecamatan" to b.s("kecamatan"),
            "kelurahan_desa" to b.s("kelurahan_desa"), "jumlah_pembangunan" to b.i("jumlah_pembangunan"),
            "estimasi_harga" to b.l("estimasi_harga"), "pengembangan" to b.s("pengembangan"),
            "non_pengembangan" to b.s("non_pengembangan"), "luas_tanah" to b.d("luas_tanah"),
            "luas_bangunan" to b.d("luas_bangunan"), "keterangan" to b.s("keterangan"), "status" to "UNDER_REVIEW",
            "sumber_dana_type" to if (b.s("pengembangan") != null) "Pengembangan/Perumahan" else "Non Pengembang/Non Perumahan",
            "sumber_dana_detail" to (b.s("pengembangan") ?: b.s("non_pengembangan")))
        return ok(mapOf("success" to true, "message" to "Data pembangunan baru berhasil dikirim", "data" to data), 201)
    }

    /** By id_pendaftaran ("RTLH-01001") or the numeric id. */
    private fun regByRef(ref: String?, jenis: String? = null) =
        regs.find { (it.idPendaftaran == ref || it.id.toString() == ref) && (jenis == null || it.jenis == jenis) }
            ?: throw ApiErr(404, "Pendaftaran tidak ditemukan")

    private fun uploadPhoto(c: Call): Reply {
        auth(c)
        val r = regByRef(c.p["id"])
        val k = c.p["kategori"]!!
        if (k !in PHOTO_KATEGORI) invalid("kategori", "Kategori harus salah satu dari ${PHOTO_KATEGORI.joinToString()}")
        val photo = Photo(id(), k, store(c.part("foto")))
        r.photos.removeIf { it.kategori == k }
        r.photos += photo; r.updatedAt = now()
        return ok(mapOf("success" to true, "message" to "Foto $k berhasil diunggah",
            "data" to mapOf("id" to photo.id, "url" to c.abs(photo.path), "kategori" to k)))
    }

    private fun uploadPembangunanPhoto(c: Call): Reply {
        auth(c)
        val pb = pembangunan.find { it.i("id") == c.p["id"]?.toIntOrNull() } ?: throw ApiErr(404, "Data pembangunan tidak ditemukan")
        val path = store(c.part("foto"))
        pb.addProperty("foto", path)
        return ok(mapOf("success" to true, "message" to "Foto berhasil diunggah", "url" to c.abs(path)))
    }

    private fun uploadDocument(c: Call, jenis: String): Reply {
        auth(c)
        val r = regByRef(c.p["id"], jenis)
        val type = c.p["type"]!!
        r.documents.removeIf { it.kategori == type }
        r.documents += Photo(id(), type, store(c.part("document"))); r.updatedAt = now()
        return msg("Dokumen $type berhasil diunggah")
    }

    private fun verificationStatus(s: String) = when (s) { "APPROVED" -> 1; "REJECTED" -> 2; else -> 0 }

    private fun checkSubmission(c: Call): Reply {
        val u = auth(c)
        val r = regs.filter { it.userId == u.id }.maxByOrNull { it.id }
        return ok(mapOf("success" to true, "message" to if (r == null) "Belum ada pendaftaran" else "Status pendaftaran",
            "data" to mapOf("hasSubmitted" to (r != null), "idPendaftaran" to r?.idPendaftaran, "jenisBantuan" to r?.jenis,
                "tanggalPendaftaran" to r?.let { date(it) }, "status" to r?.status,
                "verificationStatus" to verificationStatus(r?.status ?: ""), "score" to (r?.let { score(it) } ?: 0),
                "kabupaten" to r?.form?.o("lokasi")?.s("kabupaten"))))
    }

    private fun deleteRejected(c: Call): Reply {
        val u = auth(c)
        if (!regs.removeIf { it.userId == u.id && it.status == "REJECTED" }) throw ApiErr(404, "Tidak ada pendaftaran yang ditolak")
        return msg("Pendaftaran yang ditolak telah dihapus. Anda dapat mendaftar kembali.")
    }

    private fun submissions(c: Call): Reply {
        val u = auth(c)
        val mine = regs.filter { it.userId == u.id }.sortedByDescending { it.id }.map {
            mapOf("idPendaftaran" to it.idPendaftaran, "jenisBantuan" to it.jenis, "tanggalPendaftaran" to date(it),
                "status" to it.status, "score" to score(it), "kabupaten" to it.form.o("lokasi")?.s("kabupaten"))
        }
        return ok(list(mine, if (mine.isEmpty()) "Belum ada pendaftaran" else "Riwayat pendaftaran"))
    }

    // ---------------------------------------------------------------- admin RTLH / RUSUN
    /** "dd/MM/yyyy" from the form becomes "yyyy-MM-dd" (sortable); else the creation date. */
    private fun date(r: Registration): String = r.form.s("tanggal_pendaftaran")?.let {
        Regex("(\\d{2})/(\\d{2})/(\\d{4})").matchEntire(it.trim())?.destructured?.let { (d, m, y) -> "$y-$m-$d" } ?: it
    } ?: r.createdAt.take(10)

    private fun answers(r: Registration) = r.form.o(if (r.jenis == "RTLH") "pertanyaan_rtlh" else "pertanyaan_rusun")

    private fun score(r: Registration) = answers(r)?.i("total_score") ?: 0

    private fun lokasi(r: Registration) = r.form.o("lokasi").let { l ->
        mapOf("id" to r.id, "alamat" to l?.s("alamat"), "padukuhan" to l?.s("padukuhan"), "kelurahan" to l?.s("kelurahan"),
            "kapanewon" to l?.s("kapanewon"), "latitude" to l?.d("latitude"), "longitude" to l?.d("longitude"))
    }

    private fun regItem(r: Registration) = mapOf("id" to r.id, "id_pendaftaran" to r.idPendaftaran,
        "nama" to (r.form.s("nama") ?: ""), "nik" to (r.form.s("nik") ?: ""), "lokasi" to lokasi(r),
        "tanggalPendaftaran" to date(r), "totalScore" to score(r), "status" to r.status)

    private fun regOf(c: Call): Registration {
        admin(c)
        val jenis = c.p["jenis"]!!.uppercase()
        return regs.find { it.id == c.intParam("id") && it.jenis == jenis } ?: throw ApiErr(404, "Data $jenis tidak ditemukan")
    }

    private fun regList(c: Call): Reply {
        admin(c)
        val jenis = c.p["jenis"]!!.uppercase()
        return ok(list(regs.filter { it.jenis == jenis }.map { regItem(it) }, "Data pendaftar $jenis"))
    }

    private fun detail(c: Call): Map<String, Any?> {
        val r = regOf(c)
        val f = r.form
        val photos = r.photos.map { mapOf("id" to it.id, "url" to c.abs(it.path), "kategori" to it.kategori) }
        val pkp = f.o("pkp_validation")?.let {
            mapOf("id" to r.id, "nik" to (it.s("nik") ?: f.s("nik")), "status" to it.s("status"),
                "keterangan" to it.s("keterangan"), "validated_at" to it.s("validated_at"))
        }
        val pribadi = mapOf("nama" to f.s("nama"), "nik" to f.s("nik"), "tempatLahir" to f.s("tempat_lahir"),
            "noKk" to f.s("no_kk"), "telepon" to f.s("telepon"), "email" to f.s("email"),
            "jenisKelamin" to f.s("jenis_kelamin"), "status" to r.status, "tanggalPendaftaran" to date(r))
            .mapValues { it.value ?: "" } + mapOf("lokasi" to lokasi(r), "validasi_pkp" to pkp, "rtlh_photos" to photos)
        val a = answers(r)
        val keys = if (r.jenis == "RTLH") RTLH_KEYS else RUSUN_KEYS
        val camel = keys.associate { k -> k.replace(Regex("_(.)")) { it.groupValues[1].uppercase() } to a?.i(k) }
        val data = mapOf("id" to r.id, "id_pendaftaran" to r.idPendaftaran, "dataPribadi" to pribadi, "lokasi" to lokasi(r),
            (if (r.jenis == "RTLH") "pertanyaanRtlh" else "pertanyaanRusun") to (if (a == null) null else camel),
            "totalScore" to score(r), "validasiPkp" to pkp, "createdAt" to r.createdAt, "updatedAt" to (r.updatedAt ?: r.createdAt)) +
            (if (r.jenis == "RTLH") mapOf("photos" to photos) else emptyMap())
        return mapOf("success" to true, "message" to "Detail pendaftar ${r.jenis}", "data" to data)
    }

    private fun regStatus(c: Call): Reply {
        val r = regOf(c)
        val s = c.json().s("status")?.trim()?.uppercase()
        if (s !in STATUSES) invalid("status", "Status harus salah satu dari ${STATUSES.joinToString()}")
        r.status = s!!; r.updatedAt = now()
        return msg("Status ${r.idPendaftaran} diubah menjadi $s")
    }

    private fun regDelete(c: Call): Reply {
        val r = regOf(c)
        regs.remove(r)
        return msg("Data ${r.idPendaftaran} dihapus")
    }

    // ---------------------------------------------------------------- admin BSPS
    private fun bspsById(c: Call) = bsps.find { it.id == c.intParam("id") } ?: throw ApiErr(404, "Data BSPS tidak ditemukan")

    private fun norm(s: String?, strip: Boolean = false) =
        (if (strip) s?.replace("kapanewon", "", true)?.replace("kecamatan", "", true) else s)?.trim()?.lowercase()

    /** Body keys role/padukuhan/kelurahan (or kalurahan)/kapanewon; an absent key falls back to the caller's own. */
    private fun bspsFilter(c: Call): Reply {
        val u = admin(c)
        val b = c.json()
        val role = norm(b.s("role") ?: u.role)
        val pad = norm(b.s("padukuhan") ?: u.padukuhan)
        val kel = norm(b.s("kelurahan") ?: b.s("kalurahan") ?: u.kelurahan)
        val kap = norm(b.s("kapanewon") ?: u.kapanewon, true)
        val rows = bsps.filter {
            val kapOk = norm(it.kapanewon, true) == kap
            val kelOk = kapOk && norm(it.kalurahan) == kel
            when (role) {
                "superadmin" -> true
                "camat" -> kapOk
                "lurah" -> kelOk
                "dukuh" -> kelOk && norm(it.padukuhan) == pad
                else -> false
            }
        }
        return ok(list(rows, "Data BSPS (${rows.size})"))
    }

    private fun bspsStatus(c: Call): Reply {
        admin(c)
        val r = bspsById(c)
        val s = c.json().s("status")?.trim()
        if (s.isNullOrEmpty()) invalid("status", "Status wajib diisi")
        r.status = s
        return msg("Status BSPS diubah menjadi $s")
    }

    companion object {
        const val APK = "application/vnd.android.package-archive"
        const val DEFAULT_ADMIN_PASSWORD = "sinoman123"
        const val MANUAL_CHECK_URL = "https://my.pkp.go.id/cekbantuan"
        val JENIS = setOf("rtlh", "rusun")
        val STATUSES = listOf("UNDER_REVIEW", "APPROVED", "REJECTED")
        val PHOTO_KATEGORI = listOf("lantai", "atap", "dinding", "sanitasi", "sumberair", "ruangkeluarga",
            "ruangkamar", "ruangmandi", "ruangdapur", "teras")
        val RTLH_KEYS = listOf("domicile_status", "dependents_count", "employment_status", "monthly_income",
            "monthly_expenses", "vehicle_ownership", "housing_ownership_status", "ownership_proof", "ownership_proof_type",
            "house_size", "floor_type", "roof_type", "wall_type", "ventilation", "drinking_water_source", "lighting_source",
            "cooking_fuel", "toilet_facility", "penyakit_kronis", "pendidikan", "bpjs", "bantuan_pemerintah", "total_score")
        val RUSUN_KEYS = listOf("domicile_status", "head_of_family_status", "employment_status", "family_members_count",
            "vulnerable_members", "vulnerable_members_bitmask", "monthly_income", "monthly_expenses", "vehicle_ownership",
            "jarak_tempat_kerja", "pendidikan", "bpjs", "bantuan_pemerintah", "total_score")
    }
}

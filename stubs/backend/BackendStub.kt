// Stand-in for the Sinoman app's REST backend, used for tests and manual runs (not part of the app).
// This file: the HTTP server (JDK HttpServer on 127.0.0.1), the API tests use, and main() for a manual run:
//   BackendStub [port=8080] [seed=stubs/backend/seed.json]
package com.alrezo.sinoman.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class BackendStub private constructor(port: Int, seed: Seed) {
    private val backend = Backend(seed)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val gson: Gson = GsonBuilder().serializeNulls().create()

    /** The app's Retrofit base URL for this server: "http://127.0.0.1:<port>/api/". */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/"

    /** Seconds before resend-verification / forgot-password may mail the same address again (else 429). */
    var resendCooldownSeconds: Int
        get() = synchronized(backend) { backend.resendCooldownSeconds }
        set(v) = synchronized(backend) { backend.resendCooldownSeconds = v }

    init {
        server.createContext("/") { handle(it) }
        server.executor = null
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val call = Call(ex, ex.requestBody.readBytes())
            synchronized(backend) { backend.route(call) }
        } catch (e: ApiErr) {
            Reply(e.code, mapOf("message" to e.message) + if (e.errors.isEmpty()) emptyMap() else mapOf("errors" to e.errors))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, mapOf("message" to "Server error: $e"))
        }
        val bytes = reply.bytes ?: gson.toJson(reply.json).toByteArray()
        ex.responseHeaders.add("Content-Type", reply.type + if (reply.bytes == null) "; charset=utf-8" else "")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The latest code mailed to [email] (verification or password reset), or null. */
    fun lastCode(email: String): String? =
        synchronized(backend) { backend.outbox.lastOrNull { it.to.equals(email, true) && it.code != null }?.code }

    /** Everything "sent" so far, oldest first. */
    fun outbox(): List<Mail> = synchronized(backend) { backend.outbox.toList() }

    fun findUser(email: String): User? = synchronized(backend) { backend.userByEmail(email) }

    /** An RTLH/RUSUN registration by id_pendaftaran ("RTLH-00001") or numeric id. */
    fun findRegistration(ref: String): Registration? =
        synchronized(backend) { backend.regs.find { it.idPendaftaran == ref || it.id.toString() == ref } }

    /** The Perbaikan forms received, oldest first, as sent (plus id, user_id, status, created_at). */
    fun perbaikan(): List<JsonObject> = synchronized(backend) { backend.perbaikan.map { it.deepCopy() } }

    /** The Pembangunan Baru forms received, oldest first, as sent (plus id, ...; "foto" is its uploaded photo's path). */
    fun pembangunan(): List<JsonObject> = synchronized(backend) { backend.pembangunan.map { it.deepCopy() } }

    /** The bytes of an uploaded file by its stored path ("uploads/1001/lantai_x.jpg"), or null. */
    fun file(path: String): ByteArray? = synchronized(backend) { backend.files[path]?.bytes }

    /**
     * Publishes a newer version; check-update then returns it. Its APK body ([apk], or a small zip) is served at
     * its download_url, which is returned (absolute, on 127.0.0.1).
     */
    fun addVersion(
        versionCode: Int,
        versionName: String,
        releaseNotes: String? = "Perbaikan dan peningkatan",
        isMandatory: Boolean = false,
        minSupportedVersion: Int = 1,
        apk: ByteArray? = null,
    ): String = synchronized(backend) {
        val v = backend.addVersion(versionCode, versionName, releaseNotes, isMandatory, minSupportedVersion, apk)
        "http://127.0.0.1:${server.address.port}/${v.downloadUrl}"
    }

    fun stop() = server.stop(0)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, seedFile: File = File("stubs/backend/seed.json")): BackendStub =
            BackendStub(port, Gson().fromJson(seedFile.readText(), Seed::class.java))

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = start(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/backend/seed.json"))
            println("Sinoman backend stub on ${stub.baseUrl}")
            Thread.currentThread().join()
        }
    }
}

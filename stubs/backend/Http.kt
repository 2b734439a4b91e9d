// Stand-in for the Sinoman app's REST backend, used for tests and manual runs (not part of the app).
// This file: one request (path matching, JSON body, multipart parts, Host-based URLs) and error replies.
package com.alrezo.sinoman.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

/** Becomes `{"message": ..., "errors": {...}}` with this status. */
class ApiErr(val code: Int, msg: String, val errors: Map<String, List<String>> = emptyMap()) : Exception(msg)

/** A 422 with one field error. */
fun invalid(field: String, msg: String): Nothing = throw ApiErr(422, msg, mapOf(field to listOf(msg)))

/** Collects 422 field errors; `check()` throws them with the first one as the message. */
class Errs {
    val map = LinkedHashMap<String, MutableList<String>>()
    fun add(field: String, msg: String) { map.getOrPut(field) { mutableListOf() }.add(msg) }
    fun check() { if (map.isNotEmpty()) throw ApiErr(422, map.values.first().first(), map) }
}

class Reply(val code: Int, val json: Any? = null, val bytes: ByteArray? = null, val type: String = "application/json")

class Part(val name: String?, val filename: String?, val type: String, val data: ByteArray)

class Call(val ex: HttpExchange, val body: ByteArray) {
    val method: String = ex.requestMethod.uppercase()
    /** Path segments, decoded one by one, e.g. "/api/admin/rtlh/3" -> [api, admin, rtlh, 3]. */
    val segs: List<String> = ex.requestURI.rawPath.trim('/').split("/")
        .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
    var p: Map<String, String> = emptyMap()

    /** Matches e.g. match("GET", "api/admin/rtlh/{id}/detail") and fills [p]. */
    fun match(m: String, pattern: String): Boolean {
        val ps = pattern.split("/")
        if (m != method || ps.size != segs.size) return false
        val found = HashMap<String, String>()
        for (i in ps.indices) {
            if (ps[i].startsWith("{")) found[ps[i].trim('{', '}')] = segs[i] else if (ps[i] != segs[i]) return false
        }
        p = found
        return true
    }

    fun intParam(k: String): Int = p[k]?.toIntOrNull() ?: throw ApiErr(404, "Data tidak ditemukan")

    fun query(k: String): String? = ex.requestURI.rawQuery?.split("&")
        ?.map { it.split("=", limit = 2) }?.firstOrNull { it[0] == k }?.getOrNull(1)
        ?.let { URLDecoder.decode(it, "UTF-8") }

    fun json(): JsonObject {
        if (body.isEmpty()) return JsonObject()
        return try { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }
        catch (e: Exception) { throw ApiErr(400, "Body JSON tidak valid") }
    }

    /** The first Authorization value; a joined "Bearer a, Bearer b" also gives "a". */
    fun bearer(): String? = ex.requestHeaders["Authorization"]?.firstOrNull()
        ?.split(",")?.first()?.trim()?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }

    /** Absolute URL on the host the client used, so the device (and Glide) can load it. */
    fun abs(path: String?): String? = when {
        path == null -> null
        path.startsWith("http://") || path.startsWith("https://") -> path
        else -> "http://${ex.requestHeaders.getFirst("Host") ?: ex.localAddress.let { "${it.hostString}:${it.port}" }}/$path"
    }

    fun parts(): List<Part> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) throw ApiErr(422, "Body harus multipart/form-data")
        // ISO-8859-1 maps bytes 1:1 to chars, so binary file content survives the split.
        return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { chunk ->
            val i = chunk.indexOf("\r\n\r\n")
            if (i < 0) return@mapNotNull null
            val head = chunk.substring(0, i).lines()
            val disp = head.firstOrNull { it.startsWith("content-disposition", true) } ?: return@mapNotNull null
            Part(
                Regex("""\bname="([^"]*)"""").find(disp)?.groupValues?.get(1),
                Regex("""filename="([^"]*)"""").find(disp)?.groupValues?.get(1),
                head.firstOrNull { it.startsWith("content-type", true) }?.substringAfter(":")?.trim()
                    ?: "application/octet-stream",
                chunk.substring(i + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1),
            )
        }
    }

    fun part(name: String): Part = parts().firstOrNull { it.name == name && it.data.isNotEmpty() }
        ?: invalid(name, "File $name wajib diunggah")
}

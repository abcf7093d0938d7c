/*
 * Stands in for nothing itself: one request as the stand-ins read it (host, method, path segments,
 * query, JSON body, bearer token) and the helpers that build their answers (JSON with a status, an
 * error body, an empty success).
 */
package org.lanladex.stubs

import java.net.URLDecoder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubRequest(val recorded: RecordedRequest) {
    /** Over HTTP/2 the host arrives as the :authority pseudo-header, over HTTP/1.1 as Host. */
    val host: String = (recorded.getHeader(":authority") ?: recorded.getHeader("Host") ?: "")
        .substringBefore(':').lowercase()
    val method: String = recorded.method ?: "GET"
    private val target = recorded.path ?: "/"
    /** The path without its query, still encoded as sent. */
    val path: String = target.substringBefore('?')
    /** Decoded path segments (a "+" stays a plus sign): "/v1/catalog/tv/5/seasons/1" gives [v1, catalog, tv, 5, seasons, 1]. */
    val segments: List<String> = path.split('/').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
    val query: Map<String, List<String>> = target.substringAfter('?', "").split('&')
        .filter { it.isNotEmpty() }
        .groupBy({ URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) }, { URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) })
    val body: String by lazy { recorded.body.clone().readUtf8() }
    /** The token of "Authorization: Bearer <token>", or null. */
    val bearer: String? = recorded.getHeader("Authorization")
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    fun param(name: String): String? = query[name]?.firstOrNull()

    /** The body as a JSON object; an empty body is an empty object, anything else that is not an object is null. */
    fun json(): JSONObject? = if (body.isBlank()) JSONObject() else try {
        JSONObject(body)
    } catch (_: org.json.JSONException) {
        null
    }

    /** True when the segments are exactly [parts], where "*" matches any one segment. */
    fun matches(vararg parts: String): Boolean =
        segments.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == segments[it] }

    override fun toString() = "$method https://$host$target"
}

fun json(value: Any, status: Int = 200): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(
        when (value) {
            is JSONObject -> value.toString()
            is JSONArray -> value.toString()
            else -> JSONObject.wrap(value).toString()
        },
    )

/** An error answer: the status and a JSON body {error, message} naming the reason. */
fun failure(status: Int, message: String): MockResponse =
    json(JSONObject().put("error", status).put("message", message), status)

/** A success whose body the app ignores: still JSON, since the app decodes every body. */
fun done(): MockResponse = json(JSONObject())

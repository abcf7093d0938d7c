/*
 * Sends one media API request for Accounts through its OkHttp client. A path is joined to the API
 * origin unless it is already an absolute https address. The token travels as a Bearer
 * Authorization header and the body as JSON. A 2xx reply is parsed as JSON (an object, an array
 * or any other JSON value; an empty body gives an empty object), and any other status throws
 * ApiFailure with that status.
 */
package org.lanladex.app

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

private val jsonType = "application/json; charset=utf-8".toMediaType()

internal fun fetchRequest(method: String, body: JSONObject?, path: String, token: String?, accounts: Accounts): Any {
    val url = if (path.startsWith("https://")) path else BuildConfig.API_ORIGIN + path
    // POST and PUT need a body even when the caller sends none.
    val payload = body?.toString()?.toRequestBody(jsonType)
        ?: if (method == "POST" || method == "PUT") "".toRequestBody(jsonType) else null
    val request = Request.Builder().url(url).method(method, payload)
        .header("Accept", "application/json")
        .apply { token?.let { header("Authorization", "Bearer $it") } }
        .build()
    return accounts.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw ApiFailure(response.code)
        val text = response.body?.string().orEmpty()
        try {
            if (text.isBlank()) JSONObject() else JSONTokener(text).nextValue()
        } catch (error: JSONException) {
            throw IOException("Сервис Vokko прислал неверный ответ.", error)
        }
    }
}

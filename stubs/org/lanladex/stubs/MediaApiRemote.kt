/*
 * Stands in for the media API's pairing calls (added to MediaApi through its routes),
 * kept in RemoteSocket's memory: POST /v1/remote/code (a TV gets a six-digit code, {code,
 * expires_in}), GET /v1/remote/pairs (the pairs the device is a side of), POST /v1/remote/pairs
 * {code} (a phone of the same account asks to pair: the new pending pair, 404 for an unknown or
 * expired code, 409 when this phone and TV are paired already, 429 after too many wrong codes),
 * POST /v1/remote/pairs/{id} (the TV confirms) and DELETE /v1/remote/pairs/{id} (either side removes).
 */
package org.lanladex.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray

internal fun MediaApi.remoteRoute(call: StubRequest): MockResponse? {
    if (call.segments.getOrNull(1) != "remote") return null
    return when {
        call.matches("v1", "remote", "code") -> post(call) {
            signed(call) { session ->
                val code = remote.code(session.device)
                json(org.json.JSONObject().put("code", code.code).put("expires_in", remote.codeLifetimeSeconds))
            }
        }
        call.matches("v1", "remote", "pairs") && call.method == "GET" -> signed(call) { session ->
            json(JSONArray(remote.pairsOf(session.device).map(remote::json)))
        }
        call.matches("v1", "remote", "pairs") -> post(call) { signed(call) { session -> requestPair(call, session) } }
        call.matches("v1", "remote", "pairs", "*") -> signed(call) { session ->
            val pair = remote.pair(call.segments[3])?.takeIf { it.tv === session.device || it.phone === session.device }
                ?: return@signed failure(404, "no such pair")
            when (call.method) {
                // Only the TV confirms.
                "POST" -> if (pair.tv === session.device) done().also { pair.confirmed = true } else failure(403, "only the TV confirms")
                "DELETE" -> done().also { remote.pairs.remove(pair) }
                else -> failure(405, "${call.method} is not served on ${call.path}")
            }
        }
        else -> null
    }
}

private fun MediaApi.requestPair(call: StubRequest, session: MediaApi.Session): MockResponse = synchronized(remote) {
    val phone = session.device
    // Five wrong codes, then 429.
    if ((remote.attempts[phone.id] ?: 0) >= 5) return failure(429, "too many attempts")
    val text = call.json()?.optString("code").orEmpty()
    val code = remote.codes.firstOrNull {
        it.code == text && it.expiresAt > System.currentTimeMillis() && it.tv.account === phone.account
    }
    if (code == null) {
        remote.attempts[phone.id] = (remote.attempts[phone.id] ?: 0) + 1
        return failure(404, "no such code")
    }
    remote.attempts.remove(phone.id)
    if (remote.pairs.any { it.tv === code.tv && it.phone === phone }) return failure(409, "already paired")
    remote.codes.remove(code)
    json(remote.json(remote.pair(code.tv, phone, confirmed = false)))
}

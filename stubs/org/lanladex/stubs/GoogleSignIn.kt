/*
 * Stands in for sign-in with Google: the sign-in web page at https://signin.example and the media
 * API's two calls around it (GET /v1/auth/google/status, POST /v1/auth/google/exchange). No sign-in
 * service is rebuilt: the start page, /v1/web/auth/google/start?app_challenge=<SHA-256 hex of the
 * app's verifier>, answers at once with a redirect to vokko-stream://auth/google?code=<64 hex>, as
 * if the person had signed in with the Google account of [account]. The code is bound to the
 * app_challenge it was given and lives [codeLifetimeMs]; the exchange takes it once, with the
 * verifier whose SHA-256 hex is that challenge, and signs the device in like a password login
 * ({login, tokens}). An unknown, used or expired code gives 410, a verifier that does not fit 400.
 * State is this object's memory, one per MediaApi (a fresh one on Stubs.reset()).
 */
package org.lanladex.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class GoogleSignIn(private val media: MediaApi) {
    /** A code the start page gave out: the challenge it is bound to, whom it signs in, until when. */
    class Grant(val challenge: String, val login: String, var expiresAt: Long)

    /** The media account whose Google sign-in the start page stands for. */
    val account = "anna"
    val codeLifetimeMs = 10 * 60_000L
    val grants = LinkedHashMap<String, Grant>()
    private val random = SecureRandom()

    init {
        Stubs.host("signin.example", ::handle)
    }

    /** Ends every code given out so far, so its exchange answers 410. */
    @Synchronized
    fun expireCodes() {
        grants.values.forEach { it.expiresAt = 0 }
    }

    @Synchronized
    fun handle(call: StubRequest): MockResponse {
        if (!call.matches("v1", "web", "auth", "google", "start")) return failure(404, "no such path: ${call.path}")
        if (call.method != "GET") return failure(405, "${call.method} is not served on ${call.path}")
        val challenge = call.param("app_challenge")
        if (challenge == null || !hex64.matches(challenge)) return failure(400, "app_challenge must be 64 lowercase hex digits")
        val code = ByteArray(32).also(random::nextBytes).hex()
        grants[code] = Grant(challenge, account, System.currentTimeMillis() + codeLifetimeMs)
        return MockResponse().setResponseCode(302).setHeader("Location", "vokko-stream://auth/google?code=$code")
    }

    /** The exchange (called from MediaApi.handle, which holds the media API's lock): the code once, within its lifetime, with the verifier of its challenge. */
    @Synchronized
    fun exchange(call: StubRequest): MockResponse {
        val body = call.json() ?: return failure(400, "the body is not a JSON object")
        val code = body.optString("code")
        val verifier = body.optString("verifier")
        if (!hex64.matches(code) || !hex64.matches(verifier)) return failure(400, "code and verifier must be 64 lowercase hex digits")
        val grant = grants[code] ?: return failure(410, "Код входа неизвестен или уже использован.")
        if (grant.expiresAt <= System.currentTimeMillis()) {
            grants.remove(code)
            return failure(410, "Код входа устарел.")
        }
        if (MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()).hex() != grant.challenge) {
            return failure(400, "verifier does not match app_challenge")
        }
        grants.remove(code)
        val owner = media.account(grant.login) ?: return failure(410, "Аккаунт не найден.")
        val installation = body.optJSONObject("installation")
        val installationId = installation?.optString("id")?.takeIf(String::isNotEmpty)
        // As at a password login: this installation's earlier device of the account, else a new one.
        val device = media.devices.values.firstOrNull { it.account === owner && installationId != null && it.installationId == installationId }
            ?: MediaApi.Device(UUID.randomUUID().toString(), owner, installation?.optString("platform").orEmpty(), "", null).also { media.devices[it.id] = it }
        device.name = body.optString("name").ifEmpty { device.name.ifEmpty { device.kind } }
        if (installation != null) device.installation = installation
        val session = MediaApi.Session(device, media.token("at"), media.token("rt"), System.currentTimeMillis() + media.catalog.accessTokenTtlMs)
        media.sessions[device.id] = session
        return json(JSONObject().put("login", owner.login).put("tokens", media.tokens(session)))
    }

    private companion object {
        val hex64 = Regex("[a-f0-9]{64}")
        fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    }
}

/** The media API's side of Google sign-in: where the start page is, and the code exchange. */
internal fun MediaApi.googleRoute(call: StubRequest): MockResponse? = when {
    call.matches("v1", "auth", "google", "status") ->
        get(call) { json(JSONObject().put("url", "https://signin.example/v1/web/auth/google/start")) }
    call.matches("v1", "auth", "google", "exchange") -> post(call) { google.exchange(call) }
    else -> null
}

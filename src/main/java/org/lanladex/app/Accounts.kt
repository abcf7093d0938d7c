/*
 * Keeps the signed-in session of a TV client and sends its authenticated requests. The token set
 * lives in a secret store and in a volatile field. Users sign in by password or by a Google code
 * exchange, and a request that gets a 401 is renewed once through the refresh token. Shared
 * preferences remember the device id each login used, a per-install id, and the Google verifier
 * that must outlive the trip to the browser. One mutex serializes login, Google exchange, logout
 * and refresh, and googleUrl, googleStart and loginGoogle must run in that order.
 */
package org.lanladex.app

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject
import org.json.JSONArray
import java.util.Locale

/**
 * onSessionRefreshed runs after every successful token refresh, while the mutex is still held.
 */
class Accounts(context: Context, private val onSessionRefreshed: () -> Unit) {
    private val vault = SecretStore(context)
    private val enrolledDevices = context.getSharedPreferences("lanladex_devices", Context.MODE_PRIVATE)
    private val kind = "tv"
    /**
     * Reads or creates the install id and commits a new one to disk; if that commit fails the
     * value is null, and lazy keeps that null for this object's lifetime, so loginGoogle then
     * fails and restoreInstallation does nothing. Callers read it on Dispatchers.IO because the
     * first access may touch disk.
     */
    private val installation by lazy {
        val key = "installation_id"
        val stored = enrolledDevices.getString(key, null)
        val id = stored ?: UUID.randomUUID().toString()
        // A freshly generated id must be persisted before it is reported
        if (stored == null && !enrolledDevices.edit().putString(key, id).commit()) null
        else JSONObject().put("id", id).put("platform", kind).put("test", emulatorBuild())
    }
    /**
     * Held by every path that replaces tokens, so two refreshes or logins never interleave.
     */
    private val locks = Mutex()
    /**
     * Redirects are not followed and every call is cut off after ten seconds.
     */
    internal val client = OkHttpClient.Builder()
        .followRedirects(false)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()
    /**
     * A call timeout of zero lifts the overall limit so a long-lived socket is not closed, and
     * pings every 25 seconds keep it alive.
     */
    private val socketClient = client.newBuilder().callTimeout(0, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS).build()
    /**
     * Volatile so callers outside the lock see the latest token set; it starts from whatever the
     * vault held.
     */
    @Volatile private var tokens: JSONObject? = vault.get()

    init {
        // Remembers the restored session's device so a later login can ask for it again.
        device?.let { enrolledDevices.edit().putString("last_device", it).apply() }
    }

    val connected get() = tokens != null
    val device get() = tokens?.let { text(it, "device_id") }
    val accountId get() = tokens?.let { text(it, "account_id") }

    /**
     * Uses the direct account_login.<device> entry first; otherwise it scans for login.* entries
     * pointing at this device and answers only when exactly one matches, so "login.anna" -> "dev1"
     * yields "anna" but two logins on dev1 yield null.
     */
    fun savedLogin(): String? = device?.let { current ->
        val key = "account_login.$current"
        enrolledDevices.getString(key, null) ?: enrolledDevices.all.entries
            .filter { it.key.startsWith("login.") && it.value == current }
            .singleOrNull()?.key?.removePrefix("login.")
    }

    fun mediaAuthorization(): String =
        tokens?.let { text(it, "access_token") }?.let { "Bearer $it" } ?: throw ApiFailure(401)

    /**
     * Trimming and lowercasing make " Anna " and "anna" share the same device entry; with none
     * stored, the last used device is requested.
     */
    suspend fun login(name: String, pass: String) = locks.withLock {
        val key = "login.${name.trim().lowercase()}"
        val preferred = enrolledDevices.getString(key, null) ?: enrolledDevices.getString("last_device", null)
        val body = JSONObject().put("login", name).put("password", pass)
            .put("kind", kind).put("name", Build.MODEL)
            .put("installation", withContext(Dispatchers.IO) { installation })
            .put("device_id", preferred)
        val result = try {
            fetch("/v1/auth/login", "POST", body, null)
        } catch (error: ApiFailure) {
            // The preferred device is taken: retry without asking for it
            if (error.status != 409 || preferred == null) throw error
            body.remove("device_id")
            fetch("/v1/auth/login", "POST", body, null)
        } as JSONObject
        saveLogin(name, result)
    }

    suspend fun googleUrl(): Uri? {
        val body = fetch("/v1/auth/google/status", "GET", null, null) as JSONObject
        // Only the exact expected sign-in start address is accepted
        return text(body, "url")?.let { Uri.parse(it) }?.takeIf { url ->
            val allowedHost = "signin.example"
            url.scheme == "https" && url.host == allowedHost && url.port == -1 &&
                url.encodedAuthority == allowedHost && url.encodedPath == "/v1/web/auth/google/start" &&
                url.encodedQuery == null && url.encodedFragment == null
        }
    }

    suspend fun googleStart(url: Uri): Uri {
        // The verifier is committed synchronously so it is on disk before the browser opens, and
        // the server gets only its SHA-256 hex digest as app_challenge.
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }.hex()
        if (!withContext(Dispatchers.IO) {
            enrolledDevices.edit().putString(GOOGLE_VERIFIER, verifier)
                .putLong(GOOGLE_STARTED, System.currentTimeMillis()).commit()
        }) throw IOException("Не удалось начать вход через Google.")
        val challenge = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray()).hex()
        return url.buildUpon().appendQueryParameter("app_challenge", challenge).build()
    }

    suspend fun loginGoogle(code: String) = locks.withLock {
        val verifier = enrolledDevices.getString(GOOGLE_VERIFIER, null)
        val elapsed = System.currentTimeMillis() - enrolledDevices.getLong(GOOGLE_STARTED, 0)
        // The code must match oauthProof and the exchange must come within 0 to 1,080,000 ms of
        // googleStart; a missing start time reads as 0 and a clock moved back gives a negative
        // value, so both are rejected.
        if (!(oauthProof.matches(code) && verifier != null && elapsed in 0..18 * 60_000)) {
            throw IOException("Не удалось подтвердить вход. Начните вход через Google заново.")
        }
        val deviceInstallation = withContext(Dispatchers.IO) { installation }
            ?: throw IOException("Не удалось зарегистрировать устройство.")
        val body = JSONObject().put("code", code).put("verifier", verifier)
            .put("name", Build.MODEL).put("installation", deviceInstallation)
        val response = fetch("/v1/auth/google/exchange", "POST", body, null) as JSONObject
        saveLogin(response.getString("login"), response.getJSONObject("tokens"))
        // The verifier is cleared only after a successful exchange, so a failed attempt can be
        // retried inside the window.
        enrolledDevices.edit().remove(GOOGLE_VERIFIER).remove(GOOGLE_STARTED).apply()
    }

    /**
     * Tokens reach the vault before the field, and device is read after the assignment, so the
     * device id of the new token set is recorded.
     */
    private suspend fun saveLogin(login: String, value: JSONObject) {
        val key = "login.${login.trim().lowercase()}"
        withContext(Dispatchers.IO) { vault.put(value) }
        tokens = value
        enrolledDevices.edit().putString(key, device)
            .putString("last_device", device)
            .putString("account_login.$device", key.removePrefix("login.")).apply()
    }

    suspend fun logout() = locks.withLock {
        tokens?.let { text(it, "access_token") }?.let {
            try {
                fetch("/v1/auth/logout", "POST", null, it)
            } catch (error: IOException) {
                // The local session is dropped even if the server cannot be reached
            }
        }
        // The local session is cleared whether or not the server call ran.
        withContext(Dispatchers.IO) { vault.put(null) }
        tokens = null
    }

    suspend fun public(path: String): Any = fetch(path, "GET", null, null)

    suspend fun restoreInstallation() {
        val value = withContext(Dispatchers.IO) { installation } ?: return
        try {
            // Goes through call, so an expired token is refreshed first.
            call("/v1/devices/current/installation", "POST", value)
        } catch (error: IOException) {
            // Reporting the installation is best effort
        }
    }

    /**
     * Tries the current access token; on 401 it refreshes under the lock and retries exactly once,
     * so a second 401 propagates.
     */
    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): Any {
        val current = tokens?.let { text(it, "access_token") } ?: throw ApiFailure(401)
        try { return fetch(path, method, body, current) }
        catch (error: ApiFailure) { if (error.status != 401) throw error }
        val fresh = locks.withLock {
            val latest = tokens ?: throw ApiFailure(401)
            // Refresh only if no other caller has already replaced the expired token
            if (text(latest, "access_token") == current) {
                val refresh = text(latest, "refresh_token") ?: throw ApiFailure(401)
                try {
                    val renewed = fetch("/v1/auth/refresh", "POST",
                        JSONObject().put("refresh_token", refresh)
                            .put("installation", withContext(Dispatchers.IO) { installation }), null) as JSONObject
                    withContext(Dispatchers.IO) { vault.put(renewed) }
                    tokens = renewed
                    onSessionRefreshed()
                } catch (error: ApiFailure) {
                    // Failures other than 401 leave the session intact; a refused refresh token
                    // signs the user out before rethrowing.
                    if (error.status != 401) throw error
                    withContext(Dispatchers.IO) { vault.put(null) }
                    tokens = null
                    throw error
                }
            }
            tokens?.let { text(it, "access_token") } ?: throw ApiFailure(401)
        }
        return fetch(path, method, body, fresh)
    }

    /**
     * Returns null when signed out; the three feature flags travel in the query string and the
     * token in the Authorization header.
     */
    fun socket(rutracker: Boolean, owner: String, receive: (JSONObject) -> Unit, onClose: (Boolean) -> Unit, onOpen: () -> Unit): WebSocket? {
        val current = tokens?.let { text(it, "access_token") } ?: return null
        val path = "/v1/remote/ws?controls=true&multi_phone=true&rutracker=$rutracker"
        val request = Request.Builder().url("https://remote.example$path")
            .header("Authorization", "Bearer $current").build()
        return socketClient.newWebSocket(request,
            SocketListener(owner, onOpen, receive, onClose))
    }

    /**
     * All network work is moved to the IO dispatcher, so callers may invoke any suspend method
     * from the main thread.
     */
    private suspend fun fetch(path: String, method: String, body: JSONObject?, token: String?): Any = withContext(Dispatchers.IO) {
        fetchRequest(method, body, path, token, this@Accounts)
    }
}

/*
 * Holds account-related constants and helpers: lowercase hex encoding of bytes, a check of the
 * device's model, hardware and product strings against fixed emulator identifiers, and a cast of
 * any value to a list of JSON objects.
 */
private const val GOOGLE_STARTED = "google_started_at"
private const val GOOGLE_VERIFIER = "google_verifier"
internal const val REMOTE_SESSION_EXPIRED = 4001
private val oauthProof = Regex("[a-f0-9]{64}")

/**
 * Each byte becomes exactly two lowercase hex digits, so 32 bytes give the 64 characters
 * oauthProof accepts.
 */
private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

private fun emulatorBuild(): Boolean {
    val model = Build.MODEL.lowercase(Locale.ROOT)
    val hardware = Build.HARDWARE.lowercase(Locale.ROOT)
    val product = Build.PRODUCT.lowercase(Locale.ROOT)
    return hardware in setOf("goldfish", "ranchu", "vbox86") ||
        product.startsWith("sdk_gphone") ||
        listOf("sdk_gphone", "android sdk built for", "google_sdk", "emulator", "genymotion")
            .any { model.startsWith(it) }
}

/**
 * Anything that is not a JSONArray, including null, yields an empty list.
 */
fun Any?.array(): List<JSONObject> = (this as? JSONArray)?.objects() ?: emptyList()

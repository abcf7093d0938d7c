/*
 * Stands in for the other end of a pairing in a test: a second device of an account, signed in
 * through the media API's own login (POST /v1/auth/login) with plain OkHttp, that can take the
 * pairing calls (MediaApiRemote.kt) and open the remote socket (RemoteSocket.kt) as a phone or as a
 * TV. Every frame the socket receives is queued for [next]. Blocking calls: use them from the test
 * thread, never from the app's main thread.
 *
 *     val phone = RemoteClient.signIn("demo", "demo-password", kind = "phone", name = "Pixel")
 *     val pairId = phone.pair(code)          // a pending pair
 *     phone.connect()
 *     phone.send(JSONObject().put("type", "probe").put("pair_id", pairId).put("command_id", "c1"))
 *     val state = phone.next("state") { it.optString("reply_to") == "c1" }
 */
package org.lanladex.stubs

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class RemoteClient(val token: String, val deviceId: String) {
    /** Frames received on the socket, oldest first, not yet taken by [next]. */
    val frames = LinkedBlockingQueue<JSONObject>()
    var socket: WebSocket? = null
        private set
    @Volatile var open = false
        private set

    /** The device as the media API stand-in keeps it. */
    val device: MediaApi.Device get() = Stubs.media.devices.getValue(deviceId)

    /** Calls the media API with this device's token; the body as JSON (object or array), or an exception for a non-2xx status. */
    fun call(method: String, path: String, body: JSONObject? = null): Any {
        val request = Request.Builder().url("https://media-api.example$path").header("Authorization", "Bearer $token")
            .method(method, if (body != null || method == "POST") (body ?: JSONObject()).toString().toRequestBody(JSON) else null)
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            if (!response.isSuccessful) throw IllegalStateException("$method $path: ${response.code} $text")
            return if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
        }
    }

    /** As a TV: a new pairing code. */
    fun code(): String = (call("POST", "/v1/remote/code") as JSONObject).getString("code")

    /** As a phone: asks to pair with the TV showing [code]; the new pending pair's id. */
    fun pair(code: String): String = (call("POST", "/v1/remote/pairs", JSONObject().put("code", code)) as JSONObject).getString("id")

    /** As a TV: confirms the pending pair [id]. */
    fun confirm(id: String) { call("POST", "/v1/remote/pairs/$id") }

    fun pairs(): List<JSONObject> = (call("GET", "/v1/remote/pairs") as JSONArray).let { a -> (0 until a.length()).map(a::getJSONObject) }

    /** Opens the remote socket (controls=true offers TV controls, as a TV does) and waits until it is open. */
    fun connect(controls: Boolean = false): RemoteClient {
        val request = Request.Builder()
            .url("https://remote.example/v1/remote/ws?controls=$controls&multi_phone=true&rutracker=false")
            .header("Authorization", "Bearer $token").build()
        val opened = java.util.concurrent.CountDownLatch(1)
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { open = true; opened.countDown() }
            override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { open = false; webSocket.close(1000, null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { open = false; opened.countDown() }
        })
        check(opened.await(10, TimeUnit.SECONDS) && open) { "the remote socket did not open" }
        // The stand-in lists the connection right after its own onOpen; wait until it is counted.
        val until = System.currentTimeMillis() + 5_000
        while (!Stubs.media.remote.online(device) && System.currentTimeMillis() < until) Thread.sleep(10)
        return this
    }

    fun send(frame: JSONObject): Boolean = socket!!.send(frame.toString())

    /** Sends a command of [type] for [pairId] with a new command_id, plus [fields]; the command_id. */
    fun command(type: String, pairId: String, vararg fields: kotlin.Pair<String, Any?>): String {
        val id = java.util.UUID.randomUUID().toString()
        send(JSONObject().put("type", type).put("pair_id", pairId).put("command_id", id).apply { fields.forEach { put(it.first, it.second) } })
        return id
    }

    /**
     * The first queued (or arriving) frame of [type] that [match] accepts, within [timeoutMs]; frames
     * passed over are dropped. Null on time-out. [idle] runs between polls (e.g. the main looper).
     */
    fun next(type: String, timeoutMs: Long = 10_000, idle: () -> Unit = {}, match: (JSONObject) -> Boolean = { true }): JSONObject? {
        val until = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < until) {
            idle()
            val frame = frames.poll(10, TimeUnit.MILLISECONDS) ?: continue
            if (frame.optString("type") == type && match(frame)) return frame
        }
        return null
    }

    fun close() { socket?.close(1000, null); socket = null; open = false }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        val client: OkHttpClient = OkHttpClient.Builder().build()

        /** Signs a new device of [login] in (kind "phone" or "tv") through POST /v1/auth/login. */
        fun signIn(login: String = "demo", password: String = "demo-password", kind: String = "phone", name: String = "Телефон теста"): RemoteClient {
            val body = JSONObject().put("login", login).put("password", password).put("kind", kind).put("name", name)
            val request = Request.Builder().url("https://media-api.example/v1/auth/login").post(body.toString().toRequestBody(JSON)).build()
            client.newCall(request).execute().use { response ->
                val text = response.body!!.string()
                check(response.isSuccessful) { "sign-in failed: ${response.code} $text" }
                val tokens = JSONObject(text)
                return RemoteClient(tokens.getString("access_token"), tokens.getString("device_id"))
            }
        }
    }
}

/*
 * Stands in for the remote service at https://remote.example: the WebSocket /v1/remote/ws through
 * which a paired phone controls a TV, and the state behind the media API's pairing
 * calls (MediaApiRemote.kt): each account's pairing codes and pairs. The socket authenticates by
 * the bearer token of a media API session (401 for an unknown token; an expired one is let in and
 * closed at once with 4001, REMOTE_SESSION_EXPIRED). Frames are JSON objects routed by pair_id:
 * a command (play, pause, resume, seek, next, stop, set_volume, wake, probe) from the phone of a
 * confirmed pair goes to every socket of that pair's TV, and a play that reached the TV is answered
 * to the phone with {type:"ack", command_id, accepted:true} (accepted:false when the TV is not
 * connected); a state from the TV goes to the phones of the pair it names, or without pair_id to
 * the phones of each of the TV's confirmed pairs, each copy with its pair_id. A frame naming a pair
 * the sender is not the right side of, or one not yet confirmed, is dropped (kept in [dropped]).
 * State is this object's memory, one per MediaApi (a fresh one on Stubs.reset()).
 */
package org.lanladex.stubs

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONException
import org.json.JSONObject

class RemoteSocket(private val media: MediaApi) {
    /** A pairing code a TV showed: valid until [expiresAt], taken once. */
    class Code(val code: String, val tv: MediaApi.Device, val expiresAt: Long)

    /** A pair of one TV and one phone of the same account; the TV confirms it. */
    class Pair(val id: String, val tv: MediaApi.Device, val phone: MediaApi.Device, var confirmed: Boolean)

    /** One open socket: the device it signed in as and whether it offered TV controls (controls=true). */
    class Connection(val device: MediaApi.Device, val controls: Boolean) {
        lateinit var socket: WebSocket
    }

    /** Seconds a new pairing code lives (sent as expires_in). */
    var codeLifetimeSeconds = 120L
    val codes = CopyOnWriteArrayList<Code>()
    val pairs = CopyOnWriteArrayList<Pair>()
    val connections = CopyOnWriteArrayList<Connection>()
    /** Frames dropped because they named a pair their sender may not use. */
    val dropped = CopyOnWriteArrayList<JSONObject>()
    /** Wrong codes by phone device id. */
    internal val attempts = HashMap<String, Int>()
    private val random = SecureRandom()

    init {
        Stubs.host("remote.example", ::handle)
    }

    // ---- pairing (called by MediaApiRemote.kt and by tests) ----

    /** A new code for [tv], replacing the TV's earlier one. */
    @Synchronized
    fun code(tv: MediaApi.Device): Code {
        codes.removeAll { it.tv === tv || it.expiresAt <= System.currentTimeMillis() }
        var text: String
        do text = "%06d".format(random.nextInt(1_000_000)) while (codes.any { it.code == text })
        return Code(text, tv, System.currentTimeMillis() + codeLifetimeSeconds * 1000).also { codes += it }
    }

    /** Pairs [tv] and [phone] directly (a test's shortcut past the code). */
    @Synchronized
    fun pair(tv: MediaApi.Device, phone: MediaApi.Device, confirmed: Boolean = true): Pair =
        Pair(UUID.randomUUID().toString(), tv, phone, confirmed).also { pairs += it }

    fun pair(id: String): Pair? = pairs.firstOrNull { it.id == id }

    /** The pairs [device] is a side of. */
    fun pairsOf(device: MediaApi.Device): List<Pair> = pairs.filter { it.tv === device || it.phone === device }

    fun online(device: MediaApi.Device): Boolean = connections.any { it.device === device }

    /** A pair as the app reads it, the same for both sides. */
    fun json(pair: Pair): JSONObject = JSONObject()
        .put("id", pair.id)
        .put("confirmed", pair.confirmed)
        .put("tv_id", pair.tv.id)
        .put("tv_name", pair.tv.name)
        .put("tv_online", online(pair.tv))
        .put("tv_controls", connections.any { it.device === pair.tv && it.controls })
        // Pairs offer canonical_play: the phone then sends media_id with play.
        .put("canonical_play", true)
        .put("name", pair.tv.name)
        .put("phone_id", pair.phone.id)
        .put("phone_name", pair.phone.name)

    /** Closes every open socket of [device] (of every device when null) with [code] (1001 going away: the app reconnects with back-off). */
    fun drop(device: MediaApi.Device? = null, code: Int = 1001) {
        connections.filter { device == null || it.device === device }.forEach { it.socket.close(code, "dropped by the stand-in") }
    }

    // ---- the socket ----

    private fun handle(call: StubRequest): MockResponse {
        if (!call.matches("v1", "remote", "ws")) return failure(404, "no such path: ${call.path}")
        val token = call.bearer ?: return failure(401, "Требуется вход.")
        val session = synchronized(media) { media.sessions.values.firstOrNull { it.access == token } }
            ?: return failure(401, "Сессия не найдена.")
        val expired = session.expiresAt <= System.currentTimeMillis()
        val connection = Connection(session.device, call.param("controls") == "true")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connection.socket = webSocket
                if (expired) webSocket.close(4001, "session expired") else connections += connection
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = try {
                    JSONObject(text)
                } catch (_: JSONException) {
                    return
                }
                relay(connection, frame)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                connections -= connection
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                connections -= connection
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                connections -= connection
            }
        })
    }

    private fun relay(from: Connection, frame: JSONObject) {
        val type = frame.optString("type")
        val pairId = frame.optString("pair_id").takeIf(String::isNotEmpty)
        if (type == "state") {
            val targets = if (pairId == null) pairs.filter { it.tv === from.device && it.confirmed }
            else listOfNotNull(pair(pairId)?.takeIf { it.tv === from.device && it.confirmed })
            if (targets.isEmpty() && pairId != null) dropped += frame
            targets.forEach { pair -> send(pair.phone, JSONObject(frame.toString()).put("pair_id", pair.id)) }
            return
        }
        if (type !in COMMANDS) return
        val pair = pairId?.let(::pair)?.takeIf { it.phone === from.device && it.confirmed }
        if (pair == null) {
            dropped += frame
            return
        }
        val taken = send(pair.tv, frame)
        if (type == "play") {
            from.socket.send(JSONObject().put("type", "ack").put("command_id", frame.opt("command_id"))
                .put("pair_id", pair.id).put("accepted", taken).toString())
        }
    }

    /** Sends [frame] to every socket of [device]; true when at least one took it. */
    private fun send(device: MediaApi.Device, frame: JSONObject): Boolean {
        val text = frame.toString()
        return connections.filter { it.device === device }.map { it.socket.send(text) }.any { it }
    }

    private companion object {
        val COMMANDS = setOf("play", "pause", "resume", "seek", "next", "stop", "set_volume", "wake", "probe")
    }
}

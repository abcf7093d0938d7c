/*
 * Defines the watch bridge's port and notification constants, and builds JSON error replies that
 * hold one code.
 */
package org.lanladex.app

import org.json.JSONObject
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.LruCache
import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray

private const val WATCH_PORT = 47681
private const val WATCH_CHANNEL = "lanladex-watch"
private const val WATCH_NOTIFICATION = 47081

internal fun watchError(code: String) = JSONObject().put("error", code)

/*
 * Runs a foreground service with an HTTP server on the loopback address, so a watch app can browse
 * the catalog, history and playlists and can start or steer playback on a linked TV. Each request
 * goes from serve to withRequest, which checks the method, path and headers and reads the body. It
 * is then handed to handle on the service's main-thread scope and answered as a JSON object,
 * always with HTTP status 200. Media sent to the watch are cached by identity, so later requests
 * can name them by key. Lists go out three entries at a time, with a "next" offset.
 */
class WatchBridgeService : Service() {
    /**
     * handle runs on the main thread through this scope. Because of the SupervisorJob, a failed
     * request does not cancel the presence-polling loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var model: LanladexModel

    private var server: NanoHTTPD? = null

    private val artwork by lazy { WatchArtwork(applicationContext) }

    /**
     * Keys sent by the watch are looked up here, so a key evicted from these 180 entries answers
     * "unavailable".
     */
    private val items = LruCache<String, Media>(180)

    /**
     * Owner whose media currently fill the items cache. When the owner changes, the cache is
     * cleared, so one account's keys never resolve for another.
     */
    private var visibleOwner: Pair<String, String>? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(ID, "Связь с часами", NotificationManager.IMPORTANCE_LOW)
        )
        val open =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        val persistent = Notification.Builder(this, ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("Vokko для часов")
            .setContentText("Связь с приложением Zepp")
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .build()
        // Before API 29, startForeground has no form that takes a service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(WATCH_NOTIFICATION, persistent, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(WATCH_NOTIFICATION, persistent)
        }
        // The model is assigned before the server starts, so handle never reads the lateinit field
        // unset.
        model = (application as LanladexApplication).attachWatchBridge()
        model.restoreSession()
        WatchLink.restore(this)
        val nextServer =
            object : NanoHTTPD("127.0.0.1", PORT) {
                // Any exception, including the TimeoutCancellationException from withTimeout,
                // becomes an "unavailable" error body instead of a failed HTTP response.
                override fun serve(session: IHTTPSession): Response =
                    try {
                        withRequest(session)
                    } catch (e: Exception) {
                        watchError("unavailable")
                    }
                        .let {
                            newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", it.toString())
                                .apply { addHeader("Cache-Control", "no-store") }
                        }
            }
        try {
            // 2000 ms is the socket read timeout, and true runs the server on a daemon thread.
            nextServer.start(2_000, true)
            server = nextServer
            WatchLink.listening = true
        } catch (e: IOException) {
            nextServer.stop()
            WatchLink.error = true
            stopSelf()
            return
        }
        // Refreshes cast presence every 12 s until onDestroy cancels the scope.
        scope.launch {
            while (isActive) {
                model.refreshCastPresence()
                delay(12_000)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service stops itself once the watch link is turned off, even though it asks to be
        // sticky.
        if (!WatchLink.enabled(this)) stopSelf()
        return START_STICKY
    }

    override fun onDestroy() {
        WatchLink.listening = false
        // Cancelling the scope makes any request still waiting in runBlocking fail, and serve
        // turns that into an error reply.
        scope.cancel()
        server?.stop()
        (application as LanladexApplication).detachWatchBridge()
        super.onDestroy()
    }

    private fun withRequest(session: NanoHTTPD.IHTTPSession): JSONObject {
        // A missing or non-numeric length counts as 0 and fails the 2..1500 check. The smallest
        // body allowed is two bytes, such as "{}".
        val size = session.headers["content-length"]?.toIntOrNull() ?: 0
        if (session.method != NanoHTTPD.Method.POST || session.uri != "/v1/watch" || size !in 2..1500) return watchError("unavailable")
        // Parameters are dropped before the comparison, so "application/json; charset=utf-8"
        // matches.
        val type = session.headers["content-type"]?.substringBefore(';')?.trim()
        // Only plain JSON posted to the loopback host, never from a browser page
        if (type != "application/json" ||
            session.headers["host"] != "127.0.0.1:$PORT" ||
            session.headers.containsKey("origin")
        ) {
            return watchError("unavailable")
        }
        // readFully throws EOFException if fewer bytes arrive than declared, and serve catches it.
        val body = ByteArray(size)
        DataInputStream(session.inputStream).readFully(body)
        val request = JSONObject(String(body, Charsets.UTF_8))
        // The token is null unless the header starts with exactly "Bearer ", which is matched
        // case-sensitively.
        val token =
            session.headers["authorization"]
                ?.takeIf { it.startsWith("Bearer ") }
                ?.removePrefix("Bearer ")
        // The server thread blocks until the coroutine on the main thread finishes or 14 s pass.
        return runBlocking {
            scope.async {
                withTimeout(14_000) {
                    handle(request, token)
                }
            }.await()
        }
    }

    private suspend fun handle(request: JSONObject, token: String?): JSONObject {
        val model = model
        // A request with no signed-in account gets no_account before its action is even read.
        val owner = model.watchOwner() ?: return watchError("no_account")
        if (visibleOwner != owner) {
            visibleOwner = owner
            items.evictAll()
        }
        // A null linkId means this token is not linked to the current owner.
        val linkId = WatchLink.receiver(this, owner, token)
        val action = request.text("action") ?: return watchError("unavailable")
        // "claim" and "open" are the only actions served without a link.
        if (action == "claim") {
            return WatchLink.claim(this, model, request.text("claim"))
        }
        if (action == "open") {
            return if (linkId == null) WatchLink.begin() else JSONObject().put("linked", true)
        }
        if (linkId == null) return watchError("link_required")
        // Only a confirmed pair counts. A link without one can still browse, but play and control
        // answer tv_unavailable.
        val pair = model.pairs.firstOrNull { it.text("id") == linkId && it.optBoolean("confirmed") }
        // For example, -5 becomes 0 and 5000 becomes 1200.
        val offset = request.optInt("offset").coerceIn(0, 1_200)
        val key = request.text("key").orEmpty()
        // Progress comes from the matching history row. When the episode has a number, the title
        // becomes "Серия N".
        fun episodeItem(episode: Media): JSONObject {
            val saved = model.historyRows.firstOrNull { it.media.identity == episode.identity }
            return item(episode, saved?.position ?: 0, saved?.duration)
                .put("title", episode.episode?.let { "Серия $it" } ?: episode.title)
        }
        val out =
            try {
                when (action) {
                    "catalog" -> {
                        // Any other kind is dropped, and the shelf is browsed without a kind
                        // filter.
                        val kind = request.text("kind")?.takeIf { it == "movie" || it == "tv" }
                        val category = request.text("category")?.takeIf { it == "animation" }
                        model.browseShelf(kind, category, null, false, offset).let {
                            // If the shelf returns more than three entries, only three are shown
                            // and the next offset is offset+3. With offset 0 and five entries,
                            // next is 3. Otherwise the shelf's own nextOffset is passed through.
                            page(it.items.take(3).map(::item), if (it.items.size > 3) offset + 3 else it.nextOffset)
                        }
                    }
                    "history" ->
                        slice(resumeCandidates(model.historyRows), offset) { row ->
                            item(row.media, row.position, row.duration).put("remainingMinutes", row.remainingMinutes)
                        }
                    "playlists" ->
                        slice(
                            listOf(link("favorites", "Избранное", "playlist")) +
                                model.watchPlaylists().map { link(it.getString("id"), it.getString("name"), "playlist") },
                            offset
                        ) { it }
                    "playlist" ->
                        model.watchPlaylist(key)
                            .filterNot(Media::localOnly)
                            .let { slice(it, offset, ::item) }
                    "seasons" ->
                        items[key]?.takeIf { it.kind == "tv" }?.let {
                            // Season keys take the form "seriesKey/season". The "episodes" action
                            // splits them at the last slash and accepts seasons 0..100 only.
                            slice(model.watchSeasons(it), offset) { season ->
                                link("$key/$season", "Сезон $season", "episodes")
                            }
                        } ?: return watchError("unavailable")
                    "episodes" ->
                        items[key.substringBeforeLast('/')]
                            ?.takeIf { it.kind == "tv" }
                            ?.let { series -> key.substringAfterLast('/').toIntOrNull()?.takeIf { it in 0..100 }?.let { series to it } }
                            ?.let { (series, season) -> slice(model.watchEpisodes(series, season), offset) { episodeItem(it) } }
                            ?: return watchError("unavailable")
                    "poster" -> JSONObject().put("data", items[key]?.let { artwork.load(it) })
                    "state" -> state(pair)
                    "play" -> {
                        // The media must have been sent earlier through item and must still be
                        // cached.
                        val media = items[key] ?: return watchError("unavailable")
                        // Playback starts only with a confirmed pair and a successful watchPlay.
                        if (pair != null && model.watchPlay(media, linkId, owner)) JSONObject() else watchError("tv_unavailable")
                    }
                    "resume", "pause", "back", "forward" -> {
                        // A missing itemId is passed as an empty string.
                        val itemId = request.text("itemId").orEmpty()
                        (if (pair != null && model.watchControl(linkId, itemId, action)) state(pair) else watchError("tv_unavailable"))
                    }
                    else -> watchError("unavailable")
                }
            } catch (e: IOException) {
                // Only IOException is turned into an error here. Other exceptions reach the
                // handler in serve.
                watchError("unavailable")
            }
        // The account or the watch link may have changed while the request was running
        return if (model.watchOwner() != owner || WatchLink.receiver(this, owner, token) != linkId) {
            watchError("link_required")
        } else {
            out
        }
    }

    private fun state(target: JSONObject?): JSONObject {
        // The receiver counts as online only when the pair says tv_online is true.
        val receiverAlive = target?.optBoolean("tv_online") == true
        val status = JSONObject().put("device", target?.let(model::castDeviceName)).put("online", receiverAlive)
        // Playback is reported only when it belongs to the same pair as the target.
        model.remotePlayback
            ?.takeIf { target != null && target.text("id") == model.playbackPair?.text("id") }
            ?.let { playback ->
                val elapsed = if (receiverAlive && playback.playing == true) SystemClock.elapsedRealtime() - playback.updatedAt else 0
                // Position is advanced by the time since the last update when the receiver is
                // online and playing, then capped at the duration if one is known. For example,
                // 60000 plus 5000 elapsed gives 65000.
                val position = (playback.position + elapsed).coerceAtMost(playback.duration ?: Long.MAX_VALUE)
                status.put(
                    "item",
                    JSONObject()
                        .put("id", playback.itemId)
                        .put("title", playback.title.orEmpty().take(72).ifBlank { "Воспроизведение" })
                        .put("subtitle", playback.media?.episodeLabel)
                        .put("position", position)
                        .put("duration", playback.duration)
                        .put("playing", playback.playing)
                )
            }
        return status
    }

    /**
     * Progress is position divided by duration, clamped to 0..1: 30 of 120 gives 0.25. With no
     * duration or a zero duration it is null, and org.json then drops the key.
     */
    private fun item(media: Media, position: Long = 0, duration: Long? = null): JSONObject {
        // Caching every media handed out is what lets later "seasons", "poster" and "play" keys
        // resolve.
        items.put(media.identity, media)
        // Series open their seasons, and everything else opens a detail view.
        return link(
            media.identity,
            media.seriesTitle ?: media.title,
            if (media.kind == "tv") "seasons" else "detail"
        )
            .put("subtitle", media.episodeLabel ?: media.year)
            .put("poster", media.poster != null || media.mediaId != null)
            .put("progress", duration?.takeIf { it > 0 }?.let { (position.toDouble() / it).coerceIn(0.0, 1.0) })
    }

    private fun link(id: String, label: String, kind: String): JSONObject =
        JSONObject().put("key", id).put("title", label.take(72)).put("action", kind)

    /**
     * Shows up to three entries from offset. With seven entries and offset 3, entries 3 to 5 are
     * shown and next is 6. With offset 6, only entry 6 remains, and next is null because 9 is not
     * below 7.
     */
    private fun <T> slice(all: List<T>, offset: Int, transform: (T) -> JSONObject): JSONObject {
        val visible = all.drop(offset).take(3).map(transform)
        val end = offset + 3
        return page(visible, end.takeIf { it < all.size })
    }

    /**
     * A null nextOffset removes "next", which marks the last page.
     */
    private fun page(all: List<JSONObject>, nextOffset: Int?): JSONObject =
        JSONObject().put("items", JSONArray(all)).put("next", nextOffset)

    private companion object {
        const val ID = "lanladex-watch"

        // The same port appears in the Host header check in withRequest.
        const val PORT = 47_681
    }
}

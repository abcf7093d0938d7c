/*
 * Stands in for the media API at https://media-api.example (BuildConfig.API_ORIGIN):
 * accounts with passwords and token sessions (login, refresh, logout; 401 for a wrong password and
 * for an unknown or expired token; 409 when the device asked for at login is taken), devices and
 * their installations, profiles, the source policy, and the catalogue (categories, popular lists,
 * browse with filters, sort and paging, title search, ratings, seasons, releases by provider) read
 * from stubs/catalog.json through Catalog. All state is this object's memory: one run, one state.
 * Authenticated paths take "Authorization: Bearer <access_token>".
 */
package org.lanladex.stubs

import java.security.SecureRandom
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class MediaApi(val catalog: Catalog) {
    class Account(
        val id: String,
        val login: String,
        val password: String,
        val uiId: String,
        val profiles: List<JSONObject>,
        var sources: List<String>,
    )

    /** A device of one account; installation is the app's {id, platform, test}. */
    class Device(val id: String, val account: Account, var kind: String, var name: String, var installation: JSONObject?) {
        val installationId: String? get() = installation?.optString("id")?.takeIf(String::isNotEmpty)
    }

    /** The signed-in session of one device: one access token (with its expiry) and one refresh token. */
    class Session(val device: Device, var access: String, var refresh: String, var expiresAt: Long)

    val accounts: List<Account> = catalog.accounts.map {
        Account(
            id = it.getString("id"),
            login = it.getString("login"),
            password = it.getString("password"),
            uiId = it.optString("ui_id"),
            profiles = it.optJSONArray("profiles").objectList(),
            sources = it.optJSONArray("sources").stringList(),
        )
    }
    val devices = LinkedHashMap<String, Device>()
    /** Sessions by device id: a device holds at most one. */
    val sessions = LinkedHashMap<String, Session>()
    private val random = SecureRandom()
    /** Sign-in with Google (GoogleSignIn.kt): its codes, and the signin.example page that gives them out. */
    val google = GoogleSignIn(this)
    /** The stream servers (MediaStreams.kt): asset content, Lift, Lampac, archive.org; plays and saved positions. */
    val streams = MediaStreams(this)
    /** Watch history beyond the saved positions (MediaApiHistory.kt): playback sessions, titles, links, play reports. */
    val history = MediaHistory()
    /** The remote socket at remote.example and the pairing codes and pairs (RemoteSocket.kt, MediaApiRemote.kt). */
    val remote = RemoteSocket(this)

    @Synchronized
    fun handle(call: StubRequest): MockResponse {
        val s = call.segments
        if (s.firstOrNull() != "v1") return failure(404, "no such path: ${call.path}")
        return when {
            call.matches("v1", "auth", "login") -> post(call) { login(call) }
            call.matches("v1", "auth", "refresh") -> post(call) { refresh(call) }
            call.matches("v1", "auth", "logout") -> post(call) { logout(call) }
            call.matches("v1", "devices", "current", "installation") -> post(call) { signed(call) { installation(call, it) } }
            call.matches("v1", "profiles") -> get(call) { signed(call) { profiles(it) } }
            call.matches("v1", "sources") -> get(call) { signed(call) { json(JSONArray(it.device.account.sources)) } }
            call.matches("v1", "catalog", "categories") -> get(call) { json(catalog.categories) }
            call.matches("v1", "catalog", "popular") -> get(call) { signed(call) { popular(call) } }
            call.matches("v1", "catalog", "browse") -> get(call) { signed(call) { browse(call) } }
            call.matches("v1", "catalog", "search") -> get(call) { search(call) }
            call.matches("v1", "catalog", "ratings", "*") -> get(call) { signed(call) { ratings(s[3]) } }
            call.matches("v1", "catalog", "tv", "*", "seasons", "*") -> get(call) { season("tmdb", s[3], s[5]) }
            call.matches("v1", "catalog", "series", "*", "*", "seasons", "*") -> get(call) { season(s[3], s[4], s[6]) }
            call.matches("v1", "catalog", "releases") -> get(call) { signed(call) { releases(call) } }
            else -> routes.firstNotNullOfOrNull { it(call) } ?: failure(404, "no such path: ${call.path}")
        }
    }

    /**
     * The parts of the API kept in files of their own (MediaApiDetails.kt, …): each
     * answers the calls it serves and gives null for the rest.
     */
    private val routes: List<MediaApi.(StubRequest) -> MockResponse?> = listOf(MediaApi::detailsRoute, MediaApi::googleRoute, MediaApi::playRoute, MediaApi::historyRoute, MediaApi::remoteRoute)

    /** Ends every access token now, so the next authenticated call gets a 401 and the app refreshes. */
    @Synchronized
    fun expireAccessTokens() {
        sessions.values.forEach { it.expiresAt = 0 }
    }

    @Synchronized
    fun account(login: String): Account? = accounts.firstOrNull { it.login.equals(login.trim(), ignoreCase = true) }

    internal fun get(call: StubRequest, answer: () -> MockResponse) =
        if (call.method == "GET") answer() else failure(405, "${call.method} is not served on ${call.path}")

    internal fun post(call: StubRequest, answer: () -> MockResponse) =
        if (call.method == "POST") answer() else failure(405, "${call.method} is not served on ${call.path}")

    /** Runs [answer] for the session of the call's access token, or answers 401 for an unknown or expired one. */
    internal fun signed(call: StubRequest, answer: (Session) -> MockResponse): MockResponse {
        val token = call.bearer ?: return failure(401, "Требуется вход.")
        val session = sessions.values.firstOrNull { it.access == token } ?: return failure(401, "Сессия не найдена.")
        if (session.expiresAt <= System.currentTimeMillis()) return failure(401, "Сессия истекла.")
        return answer(session)
    }

    // ---- accounts and devices ----

    private fun login(call: StubRequest): MockResponse {
        val body = call.json() ?: return failure(400, "the body is not a JSON object")
        val account = account(body.optString("login"))
        if (account == null || account.password != body.optString("password")) {
            return failure(401, "Неверный логин или пароль.")
        }
        val installation = body.optJSONObject("installation")
        val installationId = installation?.optString("id")?.takeIf(String::isNotEmpty)
        val asked = body.optString("device_id").takeIf(String::isNotEmpty)?.let { devices[it] }
        if (asked != null) {
            // The asked device is taken when another account owns it, or when a session of another
            // installation holds it.
            val holder = sessions[asked.id]
            if (asked.account !== account || (holder != null && asked.installationId != installationId)) {
                return failure(409, "Устройство занято.")
            }
        }
        // Without a usable device asked for, this installation's earlier device of the account is
        // taken again when it has one, else a new device is made.
        val device = asked
            ?: devices.values.firstOrNull { it.account === account && installationId != null && it.installationId == installationId }
            ?: Device(UUID.randomUUID().toString(), account, "tv", "", null).also { devices[it.id] = it }
        device.kind = body.optString("kind").ifEmpty { device.kind }
        device.name = body.optString("name").ifEmpty { device.name.ifEmpty { device.kind } }
        if (installation != null) device.installation = installation
        val session = Session(device, token("at"), token("rt"), System.currentTimeMillis() + catalog.accessTokenTtlMs)
        sessions[device.id] = session
        return json(tokens(session))
    }

    private fun refresh(call: StubRequest): MockResponse {
        val body = call.json() ?: return failure(400, "the body is not a JSON object")
        val refresh = body.optString("refresh_token").takeIf(String::isNotEmpty) ?: return failure(401, "Нет токена обновления.")
        val session = sessions.values.firstOrNull { it.refresh == refresh } ?: return failure(401, "Сессия не найдена.")
        // Both tokens are replaced: the old refresh token works once.
        session.access = token("at")
        session.refresh = token("rt")
        session.expiresAt = System.currentTimeMillis() + catalog.accessTokenTtlMs
        body.optJSONObject("installation")?.let { session.device.installation = it }
        return json(tokens(session))
    }

    private fun logout(call: StubRequest): MockResponse {
        // An expired access token still names its session, so signing out always frees the device.
        val token = call.bearer ?: return failure(401, "Требуется вход.")
        val session = sessions.values.firstOrNull { it.access == token } ?: return failure(401, "Сессия не найдена.")
        sessions.remove(session.device.id)
        return done()
    }

    private fun installation(call: StubRequest, session: Session): MockResponse {
        val body = call.json() ?: return failure(400, "the body is not a JSON object")
        if (body.optString("id").isEmpty()) return failure(400, "installation id is missing")
        session.device.installation = body
        return json(deviceJson(session.device))
    }

    internal fun tokens(session: Session) = JSONObject()
        .put("access_token", session.access)
        .put("refresh_token", session.refresh)
        .put("token_type", "Bearer")
        .put("expires_in", catalog.accessTokenTtlMs / 1000)
        .put("device_id", session.device.id)
        .put("account_id", session.device.account.id)

    private fun deviceJson(device: Device) = JSONObject()
        .put("id", device.id).put("kind", device.kind).put("name", device.name).put("installation", device.installation)

    internal fun token(prefix: String): String =
        prefix + "_" + ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun profiles(session: Session): MockResponse {
        val account = session.device.account
        return json(JSONArray(account.profiles.map {
            JSONObject().put("id", it.getString("id")).put("name", it.optString("name"))
                .put("ui_id", account.uiId).put("login", account.login)
        }))
    }

    // ---- catalogue ----

    private fun mediaArray(titles: List<JSONObject>) = JSONArray(titles.map(Catalog::media))

    /**
     * The popular titles in popularity order as {items}: films unless a kind or category is asked;
     * for kind "tv" the same list also under "series", the key the model reads for that call.
     */
    private fun popular(call: StubRequest): MockResponse {
        val kind = call.param("kind")
        val category = call.param("category")
        val chosen = catalog.titles.filter {
            if (category != null) catalog.belongs(it, category) && (kind == null || it.optString("kind") == kind)
            else it.optString("kind") == (kind ?: "movie")
        }
        val items = mediaArray(chosen)
        return json(JSONObject().put("items", items).apply { if (kind == "tv") put("series", items) })
    }

    private fun browse(call: StubRequest): MockResponse {
        val offset = (call.param("offset") ?: "0").toIntOrNull()?.takeIf { it >= 0 }
            ?: return failure(400, "offset must be a number from 0")
        val sort = call.param("sort")
        if (sort != null && sort != "newest") return failure(400, "unknown sort: $sort")
        val kind = call.param("kind")
        val filters = listOfNotNull(call.param("category"), call.param("genre"))
        var chosen = catalog.titles.filter { title ->
            (kind == null || title.optString("kind") == kind) && filters.all { catalog.belongs(title, it) }
        }
        // Newest first by year; the sort is stable, so equal years keep their popularity order.
        if (sort == "newest") chosen = chosen.sortedByDescending { it.optString("year").toIntOrNull() ?: 0 }
        val page = chosen.drop(offset).take(catalog.pageSize)
        val next = offset + page.size
        return json(JSONObject().put("items", mediaArray(page)).apply { if (next < chosen.size) put("next_offset", next) })
    }

    private fun search(call: StubRequest): MockResponse {
        val query = call.param("q")?.trim().orEmpty()
        return json(mediaArray(if (query.isEmpty()) emptyList() else catalog.titles.filter { catalog.found(it, query) }))
    }

    private fun ratings(key: String): MockResponse {
        val item = catalog.item(key) ?: return failure(404, "no such title: $key")
        val ratings = item.optJSONObject("ratings") ?: return failure(404, "no ratings for $key")
        return json(JSONObject().put("ratings", ratings))
    }

    private fun season(source: String, seriesNumber: String, seasonText: String): MockResponse {
        val number = seasonText.toIntOrNull() ?: return failure(400, "season must be a number")
        val (series, season) = catalog.season(source, seriesNumber, number)
            ?: return failure(404, "no season $number of $source:$seriesNumber")
        return json(JSONArray(season.optJSONArray("episodes").objectList().map { episode ->
            JSONObject().put("episode", episode.getInt("episode")).put("id", episode.getString("id"))
                .put("title", episode.getString("title")).put("series_id", seriesNumber.toIntOrNull())
                .put("media_id", episode.opt("media_id")).put("still", episode.opt("still"))
                .put("overview", episode.opt("overview")).put("runtime", episode.opt("runtime"))
                .put("series_media_id", series.opt("media_id"))
        }))
    }

    /**
     * Release rows of [provider] for titles whose names match q. A query ending in SxxEyy (the app's
     * episode query) gives that episode's rows; a series without one gives each season pack once.
     */
    private fun releases(call: StubRequest): MockResponse {
        val provider = call.param("provider") ?: return failure(400, "provider is missing")
        val query = call.param("q")?.trim().orEmpty()
        val marker = Regex("(?i)(?<![\\p{L}\\d])s(\\d{1,2})e(\\d{1,3})(?![\\p{L}\\d])").find(query)
        val names = marker?.let { query.removeRange(it.range) } ?: query
        val rows = catalog.titles.filter { catalog.found(it, names) }.flatMap { title ->
            if (title.optString("kind") != "tv") title.optJSONArray("releases").objectList()
            else catalog.episodes.filter { (series, episode) ->
                series === title && (marker == null || (episode.optString("id").split(':').takeLast(2) ==
                    listOf(marker.groupValues[1].toInt().toString(), marker.groupValues[2].toInt().toString())))
            }.flatMap { it.second.optJSONArray("releases").objectList() }
        }.filter { provider in it.optJSONArray("providers").stringList() }
            .distinctBy { if (marker == null) it.optString("info_hash") else it.optString("id") }
        return json(JSONArray(rows))
    }
}

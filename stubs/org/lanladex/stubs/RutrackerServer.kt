/*
 * Stands in for the RuTracker.org forum (rutracker.org, the app's Rutracker client), in the site's
 * windows-1251 and its page layout:
 * - POST /forum/login.php (form login_username, login_password, login): the right name and
 *   password answer 302 to index.php with a bb_session cookie; a wrong one answers the login page
 *   again ("Вы ввели неверное имя или пароль"), with no cookie.
 * - GET /forum/tracker.php?nm=<query>: with a live bb_session, the search page whose rows
 *   (<tr id="trs-tr-ID">, the title in an a.tLink, the size in td.tor-size's data-ts_text, seedmed,
 *   leechmed) are the topics of the catalog's titles (stubs/catalog.json) the query's words find:
 *   a film has one topic per quality its releases have, a series one per season. Without a session,
 *   the login page.
 * - GET /forum/dl.php?t=ID: with a live session, the topic's .torrent (bencoded; a film is one
 *   file, a season a folder of SxxEyy files), which the native engine's stand-in opens; without
 *   one, the login page.
 * The one tracker account is USER/PASSWORD. Stubs.start() and reset() serve it afresh (serve()).
 */
package org.lanladex.stubs

import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

object RutrackerServer {
    const val USER = "rt-reader"
    const val PASSWORD = "rt-password"
    private val cp1251: Charset = Charset.forName("windows-1251")
    private const val PIECE = 4L * 1024 * 1024

    /** Live bb_session values and the user each belongs to. */
    val sessions = ConcurrentHashMap<String, String>()

    class Topic(val id: Int, val title: String, val bytes: Long, val seeds: Int, val leechers: Int, val files: List<Pair<String, Long>>, val name: String)

    /** Serves the site from now on, with no one signed in. */
    fun serve() {
        sessions.clear()
        Stubs.host("rutracker.org", ::handle)
    }

    private fun handle(call: StubRequest): MockResponse {
        val user = call.recorded.getHeader("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("bb_session=") }?.substringAfter('=')?.let { sessions[it] }
        return when {
            call.method == "POST" && call.path == "/forum/login.php" -> login(form(call.recorded.body.clone().readUtf8()))
            call.method == "GET" && call.path == "/forum/tracker.php" ->
                if (user == null) html(loginPage(null)) else html(searchPage(form(call.recorded.path!!.substringAfter('?', ""))["nm"].orEmpty()))
            call.method == "GET" && call.path == "/forum/dl.php" -> {
                val topic = topics().firstOrNull { it.id.toString() == call.param("t") }
                when {
                    user == null -> html(loginPage(null))
                    topic == null -> html(page("Тема не найдена"), 404)
                    else -> MockResponse()
                        .setHeader("Content-Type", "application/x-bittorrent")
                        .setHeader("Content-Disposition", "attachment; filename=\"[rutracker.org].t${topic.id}.torrent\"")
                        .setBody(Buffer().write(torrent(topic)))
                }
            }
            else -> html(page("Страница не найдена"), 404)
        }
    }

    private fun login(fields: Map<String, String>): MockResponse {
        if (fields["login_username"] != USER || fields["login_password"] != PASSWORD || fields["login"].isNullOrEmpty()) {
            return html(loginPage("Вы ввели неверное имя или пароль"))
        }
        val session = "0-${UUID.randomUUID().toString().replace("-", "")}"
        sessions[session] = USER
        return MockResponse().setResponseCode(302)
            .setHeader("Location", "index.php")
            .addHeader("Set-Cookie", "bb_session=$session; expires=Fri, 01-Jan-2038 00:00:00 GMT; path=/forum/; domain=.rutracker.org; HttpOnly")
            .setBody("")
    }

    /** An urlencoded form (or query) in the site's windows-1251. */
    private fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), cp1251) to URLDecoder.decode(it.substringAfter('=', ""), cp1251) }

    /** The topics of every catalog title, numbered in the data's order. */
    fun topics(): List<Topic> {
        val out = mutableListOf<Topic>()
        Stubs.catalog.titles.forEachIndexed { number, title ->
            val original = title.optString("original")
            val names = listOf(title.optString("title"), original).filter { it.isNotEmpty() }.distinct().joinToString(" / ")
            val dotted = original.ifEmpty { title.optString("title") }.replace(Regex("[^\\p{L}\\p{N}]+"), ".").trim('.')
            val year = title.optInt("year")
            val genres = title.optJSONArray("genres").let { if (it == null) "" else (0 until it.length()).joinToString("") { i -> "${it.optString(i)}, " } }
            val seasons = title.optJSONArray("seasons").objectList()
            if (seasons.isEmpty()) {
                val releases = title.optJSONArray("releases").objectList().ifEmpty { listOf(JSONObject().put("height", 480).put("size", 1_400_000_000L).put("seeders", 12).put("peers", 3)) }
                releases.distinctBy { it.optInt("height") }.forEachIndexed { index, release ->
                    val height = release.optInt("height")
                    val bytes = release.optLong("size")
                    val file = "$dotted.$year.${height}p.WEB-DL.mkv"
                    out += Topic(
                        6_100_000 + number * 10 + index, "$names [$year, ${genres}WEB-DL ${height}p]", bytes,
                        release.optInt("seeders") / 2 + 1, release.optInt("peers") / 2, listOf(file to bytes), file,
                    )
                }
            } else seasons.forEach { season ->
                val n = season.optInt("season")
                val episodes = season.optJSONArray("episodes").objectList()
                val each = 1_500_000_000L
                val folder = "$dotted.S%02d.1080p.WEB-DL".format(n)
                out += Topic(
                    6_100_000 + number * 10 + n, "$names / Сезон: $n / Серии: 1-${episodes.size} из ${episodes.size} [$year, ${genres}WEB-DL 1080p]",
                    each * episodes.size, 40 + 10 * n, 5,
                    episodes.map { "$dotted.S%02dE%02d.1080p.WEB-DL.mkv".format(n, it.optInt("episode")) to each }, folder,
                )
            }
        }
        return out
    }

    private fun searchPage(query: String): String {
        val found = Stubs.catalog.titles.filter { Stubs.catalog.found(it, query) }
            .flatMap { title -> topics().filter { it.title.startsWith(title.optString("title") + " /") } }
        val rows = found.joinToString("\n") { topic ->
            """<tr id="trs-tr-${topic.id}" class="tCenter hl-tr" data-topic_id="${topic.id}">
<td class="row1 t-ico"><span class="tor-icon tor-approved">&radic;</span></td>
<td class="row1 f-name-col"><div class="f-name"><a class="gen f ts-text" href="tracker.php?f=313">Кино</a></div></td>
<td class="row4 med tLeft t-title-col tt"><div class="wbr t-title"><a data-topic_id="${topic.id}" class="med tLink tt-text ts-text hl-tags bold" href="viewtopic.php?t=${topic.id}">${escape(topic.title)}</a></div></td>
<td class="row1 u-name-col"><div class="wbr u-name"><a class="med ts-text" href="tracker.php?pid=1">uploader</a></div></td>
<td class="row4 small nowrap tor-size" data-ts_text="${topic.bytes}"><a class="small tr-dl dl-stub" href="dl.php?t=${topic.id}">${"%.2f".format(topic.bytes / 1_073_741_824.0)}&nbsp;GB &#8595;</a></td>
<td class="row4 nowrap" data-ts_text="${topic.seeds}"><b class="seedmed">${topic.seeds}</b></td>
<td class="row4 leechmed bold" title="Личи">${topic.leechers}</td>
<td class="row4 small number-format">1024</td>
</tr>"""
        }
        return page("""<form id="tr-form" method="post" action="tracker.php"><input id="title-search" name="nm" value="${escape(query)}"></form>
<table class="forumline tablesorter" id="tor-tbl"><thead><tr><th>Тема</th><th>Размер</th><th>S</th><th>L</th></tr></thead>
<tbody>
$rows
</tbody></table>
<p class="med bold">Результатов поиска: ${found.size}</p>""")
    }

    private fun loginPage(error: String?) = page(
        (error?.let { "<h4 class=\"warnColor1 tCenter mrg_16\">$it</h4>\n" } ?: "") +
            """<form action="https://rutracker.org/forum/login.php" method="post" name="login-form-full">
<input type="text" name="login_username" size="25" maxlength="60" value="">
<input type="password" name="login_password" size="25" maxlength="32">
<input type="submit" name="login" value="Вход">
</form>"""
    )

    private fun page(body: String) =
        "<!DOCTYPE html>\n<html lang=\"ru\"><head><meta charset=\"windows-1251\"><title>RuTracker.org</title></head><body>\n$body\n</body></html>"

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun html(text: String, status: Int = 200): MockResponse = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "text/html; charset=windows-1251")
        .setBody(Buffer().write(text.toByteArray(cp1251)))

    /** The topic's .torrent: BEP 3 metainfo, single-file for one file, else a folder of files. */
    fun torrent(topic: Topic): ByteArray {
        val total = topic.files.sumOf { it.second }
        val pieces = ByteArrayOutputStream()
        val sha1 = MessageDigest.getInstance("SHA-1")
        // No data stands behind the pieces; their hashes are made from the topic and the piece number.
        for (piece in 0 until (total + PIECE - 1) / PIECE) pieces.write(sha1.digest("${topic.id}:$piece".toByteArray()))
        val info = linkedMapOf<String, Any>()
        if (topic.files.size == 1) info["length"] = topic.files[0].second
        else info["files"] = topic.files.map { (path, length) -> linkedMapOf<String, Any>("length" to length, "path" to listOf(path)) }
        info["name"] = topic.name
        info["piece length"] = PIECE
        info["pieces"] = pieces.toByteArray()
        info["private"] = 1L
        info["source"] = "[rutracker.org] t${topic.id}"
        val root = linkedMapOf<String, Any>(
            "announce" to "http://bt.t-ru.org/ann?pk=0",
            "comment" to "https://rutracker.org/forum/viewtopic.php?t=${topic.id}",
            "created by" to "uTorrent/2210",
            "info" to info,
        )
        return bencode(root)
    }
}

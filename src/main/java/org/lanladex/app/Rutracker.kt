/*
 * Client of the RuTracker.org tracker for the signed-in Vokko account. The tracker's cookie
 * session is kept per account in private preferences: attach picks the account (null detaches),
 * signIn posts the site's login form and keeps the session cookie it sets, and signOut forgets it.
 * search reads the tracker's search page, and torrent downloads a topic's .torrent file; when the
 * site answers either with its login page the session is dropped, so active turns false. The site
 * speaks windows-1251. Every call blocks, so callers run it off the main thread.
 */
package org.lanladex.app

import android.content.Context
import android.text.Html
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class Rutracker(context: Context) {
    private val sessions = context.getSharedPreferences("lanladex_rutracker", Context.MODE_PRIVATE)
    /** Redirects are read, not followed: the login answers with one, and so does an expired session. */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    @Volatile private var account: String? = null
    @Volatile private var session: String? = null

    val active: Boolean get() = session != null

    fun attach(accountId: String?) {
        account = accountId
        session = accountId?.let { sessions.getString(key(it), null) }
    }

    fun signIn(name: String, password: String) {
        val owner = account ?: throw IOException("Не удалось подключить RuTracker.org без входа в Vokko.")
        val form = FormBody.Builder(charset)
            .add("login_username", name)
            .add("login_password", password)
            .add("login", "Вход")
            .build()
        // A successful login sets the bb_session cookie; a refused one shows the form again.
        val cookie = client.newCall(Request.Builder().url("$SITE/login.php").post(form).build()).execute().use { response ->
            response.headers("Set-Cookie").firstOrNull { it.startsWith("bb_session=") }?.substringBefore(';')
        } ?: throw IOException("Не удалось войти в RuTracker.org. Проверьте логин и пароль.")
        if (!sessions.edit().putString(key(owner), cookie).commit()) {
            throw IOException("Не удалось сохранить вход в RuTracker.org.")
        }
        if (account == owner) session = cookie
    }

    fun signOut() {
        account?.let { sessions.edit().remove(key(it)).commit() }
        session = null
    }

    /** Private releases from the search page: title, size, seeders and leechers per topic. */
    fun search(query: String): List<Release> {
        val url = "$SITE/tracker.php".toHttpUrl().newBuilder()
            .addEncodedQueryParameter("nm", URLEncoder.encode(query, charset.name()))
            .build()
        val page = page(url) ?: throw IOException("Не удалось искать на RuTracker.org: вход истёк.")
        return page.split("<tr id=\"trs-tr-").drop(1).mapNotNull { row ->
            val topic = topicId.find(row)?.value ?: return@mapNotNull null
            val title = topicTitle.find(row)?.groupValues?.get(1)
                ?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString().trim() }
                ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            Release(
                id = "rutracker:$topic",
                title = title,
                source = "$SITE/dl.php?t=$topic",
                providers = setOf(PROVIDER),
                seeds = seeders.find(row)?.groupValues?.get(1)?.toIntOrNull(),
                bytes = size.find(row)?.groupValues?.get(1)?.toLongOrNull(),
                privateSource = true,
                peers = leechers.find(row)?.groupValues?.get(1)?.toIntOrNull(),
            )
        }
    }

    /** The topic's .torrent file, or null when no session is active or it has expired. */
    fun torrent(source: String): ByteArray? {
        val cookie = session ?: return null
        return client.newCall(request(source.toHttpUrl(), cookie)).execute().use { response ->
            if (!response.isRedirect && !response.isSuccessful) {
                throw IOException("Не удалось скачать раздачу RuTracker.org (${response.code}).")
            }
            // A bencoded torrent starts with 'd'; anything else is the login page.
            response.body?.bytes()?.takeIf { !response.isRedirect && it.firstOrNull() == 'd'.code.toByte() }
                ?: run { expire(cookie); null }
        }
    }

    private fun page(url: HttpUrl): String? {
        val cookie = session ?: return null
        return client.newCall(request(url, cookie)).execute().use { response ->
            if (!response.isRedirect && !response.isSuccessful) {
                throw IOException("Не удалось открыть RuTracker.org (${response.code}).")
            }
            val text = response.body?.let { body -> String(body.bytes(), body.contentType()?.charset(charset) ?: charset) }
            text?.takeIf { !response.isRedirect && "login_username" !in it } ?: run { expire(cookie); null }
        }
    }

    private fun request(url: HttpUrl, cookie: String) = Request.Builder().url(url).header("Cookie", cookie).build()

    private fun expire(cookie: String) {
        if (session != cookie) return
        account?.let { sessions.edit().remove(key(it)).apply() }
        session = null
    }

    private fun key(accountId: String) = "session.$accountId"

    private companion object {
        const val SITE = "https://rutracker.org/forum"
        const val PROVIDER = "RuTracker.org"
        val charset: Charset = Charset.forName("windows-1251")
        val topicId = Regex("^\\d+")
        val topicTitle = Regex("class=\"[^\"]*\\btLink\\b[^\"]*\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL)
        val size = Regex("tor-size\"[^>]*data-ts_text=\"(\\d+)\"")
        val seeders = Regex("class=\"seedmed\"[^>]*>\\s*(\\d+)")
        val leechers = Regex("class=\"[^\"]*\\bleechmed\\b[^\"]*\"[^>]*>\\s*(\\d+)")
    }
}

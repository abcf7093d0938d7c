/*
 * Checks a fixed HTTPS server for a signed preview release of this app, downloads the APK and
 * prepares the system installer intent. available fetches an envelope, verifies its Ed25519
 * signature with an embedded key, then checks platform, channel, package, expiry, SDK, ABI and
 * version before returning a Release. download takes that Release, reuses a cached copy or streams
 * the APK into the cache while hashing it. The file is kept under its hash name only after the
 * SHA-256 and checkPackage pass. Callers then use canInstall, permissionIntent and installer.
 */
package org.lanladex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.util.PublicKeyFactory
import org.json.JSONObject

class Updates(private val context: Context) {
    data class Release(val code: Long,val version: String,val path: String,val size: Long,val sha256: String,val notes: String,val expires: Long)

    companion object { const val OPEN = "org.lanladex.app.OPEN_UPDATES"; const val PREFS = "lanladex-release-state"; const val PUSH_CHECK = "push_checked_at" }

    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful checks rather than leading
     * to another host.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).connectTimeout(8,TimeUnit.SECONDS).readTimeout(20,TimeUnit.SECONDS).build()
    private val root = "https://updates.example".toHttpUrl()
    private val platform = "tv"
    private val cache = File(context.cacheDir, "lanladex-updates")

    /**
     * Construction fails unless the root is HTTPS, since every manifest and APK URL is resolved
     * against it.
     */
    init { require(root.isHttps) }

    val enabled get() = "MCowBQYDK2VwAyEA+9pUC+CavEeo0NDgYGKYbfiRh1rTa4//EFA1hqJmK5Q=".isNotBlank()

    fun available(): Release? {
        if (!enabled) throw IOException("Источник обновлений пока не настроен.")
        // Manifests larger than 32 KiB are rejected before reading.
        val envelope = client.newCall(Request.Builder().url(root.resolve("/updates/$platform/preview.json")!!).build()).execute().use { if (it.code == 404) return null; if (!it.isSuccessful) throw IOException("Не удалось проверить обновления."); val body = it.body ?: throw IOException(); if (body.source().request(32769)) throw IOException(); JSONObject(body.source().readUtf8()) }
        // The payload is only parsed after its signature verifies, so no field of an unsigned
        // manifest is ever read.
        val payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT)
        val signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT)
        val keyBytes = Base64.decode("MCowBQYDK2VwAyEA+9pUC+CavEeo0NDgYGKYbfiRh1rTa4//EFA1hqJmK5Q=", Base64.DEFAULT)
        val key = PublicKeyFactory.createKey(keyBytes) as Ed25519PublicKeyParameters
        val verifier = Ed25519Signer().apply { init(false, key); update(payload, 0, payload.size) }
        if (!verifier.verifySignature(signature)) throw IOException("Подпись манифеста обновления неверна.")
        val manifest = JSONObject(String(payload, Charsets.UTF_8))
        // A missing key makes getString or getLong throw JSONException, which is not an
        // IOException. The manifest is stale once expires_unix is at or before the current second.
        if (manifest.getString("platform") != platform || manifest.getString("channel") != "preview" || manifest.getString("package") != context.packageName || manifest.getLong("expires_unix") <= System.currentTimeMillis()/1000 || manifest.getInt("min_sdk") > Build.VERSION.SDK_INT) throw IOException("Обновление не подходит для этого устройства.")
        // A missing abis array is rejected, and at least one listed ABI must appear in
        // Build.SUPPORTED_ABIS.
        val abis = manifest.optJSONArray("abis") ?: throw IOException(); if ((0 until abis.length()).none { Build.SUPPORTED_ABIS.contains(abis.getString(it)) }) throw IOException("Обновление не подходит для архитектуры устройства.")
        // A code at or below this threshold is reported as null, the same as a 404, meaning no
        // update.
        val code = manifest.getLong("version_code"); if (code <= 10771L) return null
        val path = manifest.getString("path"); val size = manifest.getLong("size"); val hash = manifest.getString("sha256")
        // Size must be between 1 byte and 200 MiB, and the path must match code and hash exactly,
        // e.g. /downloads/tv/10803/<64 hex>.apk.
        if (size !in 1L..200*1024*1024 || !Regex("[a-f0-9]{64}").matches(hash) || path != "/downloads/$platform/$code/$hash.apk") throw IOException("Параметры обновления недействительны.")
        val parts = manifest.getString("version").split('.').map { it.toIntOrNull() ?: throw IOException() }
        // The version must round-trip and encode the code. For example, "1.8.3" gives
        // 1*10000+8*100+3 = 10803. "1.08.3" fails because it rejoins as "1.8.3".
        if (parts.size != 3 || parts[0] !in 1..99 || parts[1] !in 0..99 || parts[2] !in 0..99 || parts.joinToString(".") != manifest.getString("version") || code != (parts[0]*10000 + parts[1]*100 + parts[2]).toLong()) throw IOException("Версия обновления недействительна.")
        // optString yields an empty string when notes are absent, and notes are capped at 2000
        // characters.
        return Release(code, manifest.getString("version"), path, size, hash, manifest.optString("notes").take(2000), manifest.getLong("expires_unix"))
    }

    fun download(release: Release, progress: (Int) -> Unit): File {
        // Expiry is checked again because a Release can be held after available returned it.
        if (release.expires <= System.currentTimeMillis()/1000) throw IOException("Проверьте обновления снова.")
        // The cache needs room for the APK plus 64 MiB, so a 50 MiB release needs 114 MiB free.
        if (cache.usableSpace == 0L) cache.mkdirs(); if (cache.usableSpace < release.size + 64*1024*1024) throw IOException("Мало места для обновления.")
        val pending = File(cache, "pending.apk")
        val verified = File(cache, "${release.sha256}.apk")
        // A cached file is reused only when its length and full SHA-256 match. It still goes
        // through checkPackage before being returned.
        if (verified.length() == release.size && FileInputStream(verified).use { input -> MessageDigest.getInstance("SHA-256").also { digest -> val buffer = ByteArray(64*1024); while (true) { val bytes = input.read(buffer); if (bytes < 0) break; digest.update(buffer, 0, bytes) } }.digest().joinToString("") { "%02x".format(it) } == release.sha256 }) { checkPackage(verified, release); progress(100); return verified }
        val digest = MessageDigest.getInstance("SHA-256")
        val url = root.resolve(release.path) ?: throw IOException("Путь обновления недействителен.")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body ?: throw IOException("Загрузка обновления недоступна.")
                if (!response.isSuccessful) throw IOException("Загрузка обновления недоступна.")
                body.byteStream().use { input -> pending.outputStream().use { output ->
                    val buffer = ByteArray(32768); var total = 0L; var shown = 0
                    while (true) {
                        val count = input.read(buffer); if (count == -1) break
                        // Aborts as soon as the server sends more than the declared size, instead
                        // of writing past it.
                        total += count; if (total > release.size) throw IOException("Размер обновления не совпадает.")
                        digest.update(buffer, 0, count); output.write(buffer, 0, count)
                        // Progress is reported only when the whole percent changes. For a
                        // 1,000,000-byte APK, the first 32768-byte chunk reports 3.
                        val percent = (total * 100 / release.size).toInt(); if (percent != shown) { shown = percent; progress(percent) }
                    }
                    if (total != release.size) throw IOException("Загрузка обновления прервалась.")
                } }
            }
            // The digest covers exactly the bytes written to pending, so a match means the file on
            // disk is the signed one.
            if (digest.digest().joinToString("") { "%02x".format(it) } != release.sha256) throw IOException("Контрольная сумма обновления не совпадает.")
            checkPackage(pending, release)
            // Other APKs in the cache are removed only after the new download has passed both
            // checks.
            cache.listFiles()?.filter { it.extension == "apk" && it != verified && it != pending }?.forEach { it.delete() }
            if (verified.exists() && !verified.delete()) throw IOException("Не удалось подготовить APK.")
            if (!pending.renameTo(verified)) throw IOException("Не удалось подготовить APK.")
        } finally { pending.delete() }
        return verified
    }

    private fun checkPackage(apk: File, release: Release) {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val current = context.packageManager.getPackageInfo(context.packageName, flags)
        val downloaded = context.packageManager.getPackageArchiveInfo(apk.path, flags) ?: throw IOException("Недействительный APK.")
        // From API 28, apkContentsSigners is read from signingInfo. Earlier versions use the
        // deprecated signatures field.
        fun signatures(info: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners.orEmpty() else @Suppress("DEPRECATION") info.signatures.orEmpty()
        fun code(info: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        fun keys(info: PackageInfo) = signatures(info).map { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }.toSet()
        // The APK must have this app's package name and the manifest's version code. Its signer
        // set must be non-empty and identical to the installed app's.
        if (downloaded.packageName != current.packageName || code(downloaded) != release.code || keys(current).isEmpty() || keys(current) != keys(downloaded)) throw IOException("Подпись или версия APK не совпадает.")
    }

    /**
     * When this is false, permissionIntent opens the settings screen where the user can allow
     * installs from this app.
     */
    fun canInstall() = context.packageManager.canRequestPackageInstalls()
    fun permissionIntent() = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
    /**
     * The file is shared through the FileProvider authority packageName.updates with read
     * permission, and the installer is asked to return a result.
     */
    fun installer(apk: File): Intent { val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk); return Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true) }
}

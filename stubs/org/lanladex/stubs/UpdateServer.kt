/*
 * Stands in for the update server (updates.example, Updates.kt): GET /updates/tv/preview.json
 * answers the envelope {payload, signature} (base64) of a preview manifest, and
 * GET /downloads/tv/<code>/<sha256>.apk the APK the manifest names (a few bytes made here; what the
 * package manager reads from it is the device's side, Robolectric's ShadowPackageManager). The
 * stand-in signs with an Ed25519 key pair it makes at start, not with the key the app embeds, so the
 * app refuses its envelope ("Подпись манифеста обновления неверна."); with tampered = true the
 * payload is altered after signing. Stubs.start() and reset() serve it afresh (serve()).
 */
package org.lanladex.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject
import org.lanladex.app.BuildConfig

object UpdateServer {
    const val CODE = 10803L
    const val VERSION = "1.8.3"
    val apk: ByteArray = "Vokko $VERSION preview APK (stand-in)".toByteArray()
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    val path = "/downloads/tv/$CODE/$sha256.apk"
    private val keys = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair()

    /** When true, the payload sent differs from the one signed (its notes are changed). */
    @Volatile var tampered = false
    /** How many envelopes were asked for. */
    val checks = AtomicInteger()

    /** Serves the update server from now on, untampered and with no checks counted. */
    fun serve() {
        tampered = false
        checks.set(0)
        Stubs.host("updates.example", ::handle)
    }

    private fun handle(call: StubRequest): MockResponse = when {
        call.method == "GET" && call.path == "/updates/tv/preview.json" -> { checks.incrementAndGet(); json(envelope()) }
        call.method == "GET" && call.path == path -> MockResponse()
            .setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(apk))
        else -> failure(404, "no such file")
    }

    private fun envelope(): JSONObject {
        val manifest = JSONObject()
            .put("platform", "tv").put("channel", "preview").put("package", BuildConfig.APPLICATION_ID)
            .put("expires_unix", System.currentTimeMillis() / 1000 + 7 * 24 * 3600).put("min_sdk", 24)
            .put("abis", JSONArray(listOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86")))
            .put("version_code", CODE).put("version", VERSION).put("path", path)
            .put("size", apk.size).put("sha256", sha256).put("notes", "Исправления и улучшения.")
        val payload = manifest.toString().toByteArray()
        val signature = Ed25519Signer().apply { init(true, keys.private); update(payload, 0, payload.size) }.generateSignature()
        val sent = if (tampered) manifest.put("notes", "Подменённые заметки.").toString().toByteArray() else payload
        val base64 = Base64.getEncoder()
        return JSONObject().put("payload", base64.encodeToString(sent)).put("signature", base64.encodeToString(signature))
    }
}

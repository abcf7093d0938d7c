/*
 * Holds account-related constants and helpers: lowercase hex encoding of bytes, a check of the
 * device's model, hardware and product strings against fixed emulator identifiers, and a cast of
 * any value to a list of JSON objects.
 */
package org.lanladex.app

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

private const val GOOGLE_STARTED = "google_started_at"
private const val GOOGLE_VERIFIER = "google_verifier"
private const val REMOTE_SESSION_EXPIRED = 4001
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

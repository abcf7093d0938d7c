/*
 * Pairs a watch in steps: begin issues a six-digit code and a secret, approve binds a pending code
 * to the model's current watch owner and a confirmed pair, and claim by secret then issues a
 * long-lived token. Pending challenges live only in memory and expire after three minutes. A
 * successful claim stores only the token's SHA-256 hash, together with the owner and target, in
 * the "watch_bridge" preferences. Afterwards receiver checks each presented token against those
 * values to resolve the target. The Compose state flags let UI observe listening, error and linked
 * status.
 */
package org.lanladex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

object WatchLink {
    private val random = SecureRandom()
    /**
     * Pending pairings, capped at four after pruning; lost when the process ends.
     */
    private val challenges = mutableListOf<Challenge>()
    var listening by mutableStateOf(false)
        internal set
    var error by mutableStateOf(false)
        internal set
    var linked by mutableStateOf(false)
        private set

    fun enabled(context: Context) = context.getSharedPreferences("watch_bridge", Context.MODE_PRIVATE).getBoolean("enabled", false)

    /**
     * Disabling also forgets any stored link, so re-enabling requires pairing again.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("watch_bridge", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply()
        val intent = Intent(context, WatchBridgeService::class.java)
        if (enabled) {
            error = false
            context.startForegroundService(intent)
        } else {
            forget(context)
            context.stopService(intent)
        }
    }

    fun forget(context: Context) {
        context.getSharedPreferences("watch_bridge", Context.MODE_PRIVATE)
            .edit().remove("hash").remove("device").remove("profile").remove("target").apply()
        challenges.clear(); linked = false
    }

    /**
     * Recomputes linked from storage, since the in-memory flag starts false.
     */
    fun restore(context: Context) {
        linked = context.getSharedPreferences("watch_bridge", Context.MODE_PRIVATE).contains("hash")
    }

    /**
     * 32 random bytes in unpadded URL-safe Base64 give exactly 43 characters, the length receiver
     * requires.
     */
    private fun token() = ByteArray(32).also(random::nextBytes).let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    /**
     * Uses elapsedRealtime so wall-clock changes cannot extend or shorten a challenge.
     */
    private fun prune() { val now = SystemClock.elapsedRealtime(); challenges.removeAll { it.expires <= now } }

    fun begin(): JSONObject {
        prune(); if (challenges.size >= 4) return watchError("unavailable")
        // Six-digit pairing code not used by any pending challenge
        val code = generateSequence { (100000 + random.nextInt(900000)).toString() }.first { value -> challenges.none { it.code == value } }
        val challenge = Challenge(code, token(), SystemClock.elapsedRealtime() + 180_000); challenges.add(challenge)
        return JSONObject().put("code", code).put("challengeSecret", challenge.secret)
    }

    fun approve(model: LanladexModel, code: String, target: String): Boolean {
        val owner = model.watchOwner() ?: return false
        if (model.pairs.none { text(it, "id") == target && it.optBoolean("confirmed") }) return false
        // Only an unbound challenge matches, so approving the same code twice fails.
        prune(); val challenge = challenges.firstOrNull { it.code == code && it.binding == null } ?: return false
        challenge.binding = Challenge.Binding(owner.first, owner.second, target); return true
    }

    fun claim(context: Context, model: LanladexModel, secret: String?): JSONObject {
        // A null, unknown or pruned secret all yield "expired".
        prune(); val challenge = challenges.firstOrNull { it.secret == secret } ?: return watchError("expired")
        // Until approval, the reply repeats only the pairing code.
        val binding = challenge.binding ?: return JSONObject().put("code", challenge.code)
        // Owner and pair are checked again because either may have changed since approval.
        if (model.watchOwner() != (binding.device to binding.profile) || model.pairs.none { text(it, "id") == binding.target && it.optBoolean("confirmed") }) return watchError("expired")
        val value = token()
        // Only the hash of the issued token is stored
        context.getSharedPreferences("watch_bridge", Context.MODE_PRIVATE).edit()
            .putString("hash", Base64.encodeToString(hash(value), Base64.NO_WRAP))
            .putString("device", binding.device).putString("profile", binding.profile).putString("target", binding.target).apply()
        // Clearing all challenges makes every other pending code unusable once one link succeeds.
        challenges.clear(); linked = true
        return JSONObject().put("linked", true).put("token", value)
    }

    fun receiver(context: Context, owner: Pair<String?, String?>, token: String?): String? {
        if (token == null || token.length != 43) return null
        val preferences = context.getSharedPreferences("watch_bridge", Context.MODE_PRIVATE)
        // The caller's owner must equal the stored device and profile exactly.
        if (owner.first != preferences.getString("device", null) || owner.second != preferences.getString("profile", null)) return null
        val stored = preferences.getString("hash", null) ?: return null
        // Compares digests with MessageDigest.isEqual and returns the stored target only on a
        // match.
        return preferences.getString("target", null)?.takeIf { MessageDigest.isEqual(hash(token), Base64.decode(stored, Base64.NO_WRAP)) }
    }

    /**
     * binding stays null until approve succeeds.
     */
    private data class Challenge(val code: String, val secret: String, val expires: Long, var binding: Binding? = null) {
        data class Binding(val device: String, val profile: String, val target: String)
    }
}

/*
 * Keeps the session's token set in the app's private storage, which other apps cannot read. get
 * gives null when nothing is stored or the stored text is not a JSON object, and put(null) removes
 * the token set. put writes synchronously, so callers run it off the main thread.
 */
package org.lanladex.app

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

class SecretStore(context: Context) {
    private val prefs = context.getSharedPreferences("lanladex_session", Context.MODE_PRIVATE)

    fun get(): JSONObject? = prefs.getString(TOKENS, null)?.let {
        try { JSONObject(it) } catch (error: JSONException) { null }
    }

    fun put(value: JSONObject?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(TOKENS) else editor.putString(TOKENS, value.toString())
        editor.commit()
    }

    private companion object {
        const val TOKENS = "tokens"
    }
}

/*
 * Passes the remote socket's events to the model on the main thread, where its state and the
 * player live. Each text frame is parsed as a JSON object and handed to receive; frames that are
 * not JSON objects, or lack a field the model needs, are dropped. Opening calls onOpen. A close
 * or a failure calls onClose once, with true when the server closed with REMOTE_SESSION_EXPIRED.
 * owner names the model in the log.
 */
package org.lanladex.app

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

internal class SocketListener(
    private val owner: String,
    private val onOpen: () -> Unit,
    private val receive: (JSONObject) -> Unit,
    private val onClose: (Boolean) -> Unit,
) : WebSocketListener() {
    private val main = Handler(Looper.getMainLooper())
    private val closed = AtomicBoolean(false)

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.d("LanladexRemote", "socket_open owner=$owner")
        main.post { onOpen() }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = try {
            JSONObject(text)
        } catch (error: JSONException) {
            Log.w("LanladexRemote", "socket_frame_dropped owner=$owner")
            return
        }
        main.post {
            // A message missing a field the model requires is dropped rather than ending the app.
            try {
                receive(message)
            } catch (error: JSONException) {
                Log.w("LanladexRemote", "socket_message_dropped owner=$owner type=${message.optString("type")}")
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answering the server's close with a normal closure lets the socket finish closing.
        webSocket.close(1000, null)
        finish(code == REMOTE_SESSION_EXPIRED, "code=$code")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        finish(false, "failure=${t.javaClass.simpleName}")
    }

    private fun finish(expired: Boolean, cause: String) {
        if (!closed.compareAndSet(false, true)) return
        Log.d("LanladexRemote", "socket_closed owner=$owner $cause expired=$expired")
        main.post { onClose(expired) }
    }
}

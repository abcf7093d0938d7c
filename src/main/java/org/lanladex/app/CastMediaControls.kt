/*
 * Shows the notification for playback on the paired TV: the title, episode and device, the
 * artwork once loaded, and, while the TV can be controlled from this device, actions to go back
 * 10 s, pause or resume, and go forward 10 s. Tapping it opens MainActivity with
 * OPEN_REMOTE_MEDIA. The actions return as a broadcast only this app can send and reach the TV
 * through the model's remote commands. clear stops listening for them.
 */
package org.lanladex.app

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import androidx.core.content.ContextCompat
import coil.imageLoader
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class CastMediaControls(
    private val context: Context,
    private val scope: CoroutineScope,
    private val model: LanladexModel,
    private val post: (Notification) -> Unit,
) {
    /** What the notification shows. */
    data class State(
        val pair: String,
        val itemId: String?,
        val device: String?,
        val title: String?,
        val episode: String?,
        val artwork: String?,
        val playing: Boolean?,
        val controllable: Boolean,
    ) {
        companion object {
            /** Null when no paired TV plays or is about to play for this device. */
            fun read(model: LanladexModel): State? {
                val pair = model.systemCastTarget ?: return null
                val remote = model.remotePlayback
                return State(
                    pair = pair,
                    itemId = remote?.itemId,
                    device = model.playbackPair?.let(model::castDeviceName),
                    title = remote?.title,
                    episode = remote?.media?.episodeLabel,
                    artwork = remote?.artwork,
                    playing = remote?.playing,
                    controllable = model.canControlCastFromSystem(pair),
                )
            }
        }
    }

    private var shown: State? = null
    private var artworkUrl: String? = null
    private var artwork: Bitmap? = null
    private var artworkJob: Job? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = shown ?: return
            val command = intent.getStringExtra(COMMAND) ?: return
            // watchControl checks that the item is still the one playing and that the TV can be
            // controlled; back and forward move 10 s from the estimated position.
            state.itemId?.let { model.watchControl(state.pair, it, command) }
        }
    }

    init {
        ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun update(state: State) {
        shown = state
        if (state.artwork != artworkUrl) loadArtwork(state.artwork)
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).setAction("org.lanladex.app.OPEN_REMOTE_MEDIA")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(context, CastControlsService.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(state.title ?: "Воспроизведение на телевизоре")
            .setContentText(listOfNotNull(state.episode, state.device).joinToString(" · "))
            .setLargeIcon(artwork)
            .setContentIntent(open)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
        val style = Notification.MediaStyle()
        if (state.controllable && state.itemId != null) {
            builder.addAction(action(1, android.R.drawable.ic_media_rew, "Назад", "back"))
            builder.addAction(
                if (state.playing == true) action(2, android.R.drawable.ic_media_pause, "Пауза", "pause")
                else action(2, android.R.drawable.ic_media_play, "Продолжить", "resume")
            )
            builder.addAction(action(3, android.R.drawable.ic_media_ff, "Вперёд", "forward"))
            style.setShowActionsInCompactView(0, 1, 2)
        }
        post(builder.setStyle(style).build())
    }

    fun clear() {
        artworkJob?.cancel()
        shown = null
        context.unregisterReceiver(receiver)
    }

    private fun action(request: Int, icon: Int, label: String, command: String): Notification.Action {
        val intent = Intent(ACTION).setPackage(context.packageName).putExtra(COMMAND, command)
        val pending = PendingIntent.getBroadcast(
            context, request, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(Icon.createWithResource(context, icon), label, pending).build()
    }

    // The notification is posted again once the artwork arrives, unless another one was asked for.
    private fun loadArtwork(url: String?) {
        artworkJob?.cancel()
        artworkUrl = url
        artwork = null
        if (url == null) return
        artworkJob = scope.launch {
            val result = context.imageLoader.execute(ImageRequest.Builder(context).data(url).allowHardware(false).build())
            artwork = (result.drawable as? BitmapDrawable)?.bitmap
            shown?.let(::update)
        }
    }

    private companion object {
        const val ACTION = "org.lanladex.app.CAST_CONTROL"
        const val COMMAND = "command"
    }
}

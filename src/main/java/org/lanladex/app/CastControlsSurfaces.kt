/*
 * The bodies of the cast controls sheet. CastNowPlaying is what the TV plays: its artwork, title
 * and episode. CastCustomControlsSurface is the transport row for a TV
 * with remote controls on: an episode skips between episodes, anything else seeks by 10 seconds.
 * CastPlaybackSettingsSurface holds the device volume. CastLauncherApps sends the TV-side commands
 * that need no playback state: waking the TV out of its screensaver and stopping playback there.
 * Every action goes through model.remote / seekRemote, whose result shows as remoteFeedback.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.background
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CastNowPlaying(playback: RemotePlayback?) {
    playback ?: return
    val scheme = MaterialTheme.colorScheme
    // The box keeps its 16:9 place while the artwork loads or when there is none.
    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp)).background(scheme.surfaceVariant)) {
        playback.artwork?.let { AsyncImage(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
    }
    Text(playback.title ?: "Воспроизведение на устройстве", style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
    playback.media?.episodeLabel?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant) }
}

@Composable
internal fun CastCustomControlsSurface(model: LanladexModel) {
    val playback = model.remotePlayback
    // Only an episode switches episodes; the helpers pair each action with its icon by this value.
    val episode = playback?.media?.takeIf { it.kind == "episode" }
    val playing = playback?.playing == true
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surfaceVariant) {
        Row(
            Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton({ playback?.let { seekBackOrPrevious(episode, model, it) } }, enabled = playback != null) {
                backOrPreviousIcon(episode)
            }
            // The icon shows what a tap sends: pause while the device plays.
            IconButton({ sendPlayPause(model, playing) }) { playPauseIcon(playing) }
            IconButton({ playback?.let { seekForwardOrNext(episode, model, it) } }, enabled = playback != null) {
                forwardOrNextIcon(episode)
            }
        }
    }
}

@Composable
internal fun CastPlaybackSettingsSurface(model: LanladexModel) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(14.dp)) { castControlsSheetVolume(model) }
    }
}

@Composable
internal fun CastLauncherApps(model: LanladexModel) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Action("Разбудить телевизор", Icons.Outlined.LightMode, Modifier.fillMaxWidth()) { model.remote("wake") }
        Action("Остановить на телевизоре", Icons.Outlined.Stop, Modifier.fillMaxWidth()) { model.remote("stop") }
    }
}

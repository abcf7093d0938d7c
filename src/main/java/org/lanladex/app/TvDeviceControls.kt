/*
 * The TV's own controls that a paired phone may use: the volume and the screensaver. volume offers
 * the system music stream when its range fits TvVolume (0..100); otherwise, or when the system
 * volume is fixed, it offers the app's own player volume, marked player = true, at the level the
 * caller keeps. exitScreensaver wakes the screen, which also ends a running screensaver, and
 * reports whether the screen is on afterwards.
 */
package org.lanladex.app

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager

class TvDeviceControls(context: Context) {
    private val audio = context.getSystemService(AudioManager::class.java)
    private val power = context.getSystemService(PowerManager::class.java)

    fun volume(playerVolume: Int): TvVolume? {
        val audio = audio ?: return null
        if (!audio.isVolumeFixed) {
            val stream = AudioManager.STREAM_MUSIC
            val min = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) audio.getStreamMinVolume(stream) else 0
            val max = audio.getStreamMaxVolume(stream)
            if (min in 0..100 && max in min + 1..100) {
                return TvVolume(audio.getStreamVolume(stream).coerceIn(min, max), min, max, false)
            }
        }
        return TvVolume(playerVolume.coerceIn(0, 100), 0, 100, true)
    }

    /** Sets the music stream within the capability's range and shows the system volume bar. */
    fun setSystemVolume(level: Int, capability: TvVolume) {
        audio?.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            level.coerceIn(capability.min, capability.max),
            AudioManager.FLAG_SHOW_UI,
        )
    }

    /** Null when the device offers no power service. */
    @Suppress("DEPRECATION")
    fun exitScreensaver(): Boolean? {
        val power = power ?: return null
        // A wake lock that causes a wakeup turns the screen on and ends a dream; it is held only
        // briefly, the user-activity it records keeps the screen on afterwards.
        power.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "lanladex:remote-wake",
        ).acquire(3_000L)
        return power.isInteractive
    }
}

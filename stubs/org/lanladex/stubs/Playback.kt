/*
 * Stands in for the device's part of playing video under Robolectric (the host side, never the
 * app): decoders, free space and a surface.
 * - decoders(): Robolectric has none, so media3 would report every track UNSUPPORTED; fake ones
 *   (video/avc in Baseline, ConstrainedBaseline, Main and High profiles; audio/mp4a-latm giving
 *   silence) are registered and media3's decoder cache is cleared.
 * - space(context): StatFs reports 0 free bytes, so MediaCache and TorrentResumeCache refuse
 *   ("Мало места…"); the cache folders get [freeMiB] free.
 * - surface(player): PlayerView's SurfaceView never gets a Surface here, so a SurfaceTexture's
 *   surface is attached for onRenderedFirstFrame.
 * - Device(): a JUnit rule (between StubServers and the activity's rule) that gives each test a
 *   device of its own: the decoders and the space above, and the models of this test's
 *   Application. lifecycle's AndroidViewModelFactory keeps the first Application it is given in a
 *   static, which one process never notices but Robolectric's next test (a new Application in the
 *   same JVM) would: its models would read the first test's cache folders and preferences.
 */
package org.lanladex.stubs

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.Surface
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.io.File
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs

object Playback {
    fun decoders() {
        val avc = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
            .setProfileLevels(listOf(
                CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh,
            ).map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel51 } }.toTypedArray())
            .setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        val aac = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC) })
            .build()
        listOf("stub.avc.decoder" to avc, "stub.aac.decoder" to aac).forEach { (name, capabilities) ->
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build()
            )
            // Input of up to 64 KiB per buffer; the output is as large and stays zeros (black, silence).
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { _, _ -> })
        }
        MediaCodecUtil.clearDecoderInfoCache()
    }

    fun space(context: Context, freeMiB: Int = 4096) {
        val blocks = (freeMiB.toLong() * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE).toInt()
        for (name in listOf("lanladex-streams", "lanladex-resume")) {
            ShadowStatFs.registerStats(File(context.cacheDir, name), blocks * 2, blocks, blocks)
        }
    }

    class Device(private val freeMiB: Int = 4096) : TestRule {
        override fun apply(base: Statement, description: Description): Statement = object : Statement() {
            override fun evaluate() {
                AppHost.forgetEarlierApplication()
                decoders()
                space(ApplicationProvider.getApplicationContext(), freeMiB)
                base.evaluate()
            }
        }
    }

    /**
     * Gives the player a surface that draws here. The player screen's SurfaceView gets none under
     * Robolectric and takes the player's output when it appears (its size reads 0x0), so the
     * stand-in surface is given again then.
     */
    fun surface(player: Player) {
        player.setVideoSurface(Surface(SurfaceTexture(0)))
        player.addListener(object : Player.Listener {
            override fun onSurfaceSizeChanged(width: Int, height: Int) {
                if (width == 0 && height == 0) player.setVideoSurface(Surface(SurfaceTexture(0)))
            }
        })
    }
}

/*
 * Hosts the Compose UI around a single LanladexModel and connects that model to the activity
 * lifecycle, notification intents and background services. The resumed flag, set in onResume and
 * cleared in onPause, is Compose state, so effects keyed on it restart whenever the activity
 * returns to the foreground. Notification actions set flags that effects consume once, either at
 * launch or through onNewIntent. A confirmed TV pairing starts the remote receiver foreground
 * service and a 30-second pair refresh; losing the pairing, or a real destroy, stops the service.
 * Picture-in-picture mode is mirrored into playbackInPictureInPicture.
 */
package org.lanladex.app

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    private var model: LanladexModel? = null
    var resumed by mutableStateOf(false)
        private set
    var openUpdateFromNotification by mutableStateOf(false)
    var openRemoteFromNotification by mutableStateOf(false)
    internal var playbackInPictureInPicture by mutableStateOf(false)
        private set
    private var phoneModel: LanladexModel? = null
    private var pipEnabled = false
    /**
     * Set only after startForegroundService returns without throwing, so stopTvReceiver calls
     * stopService only when a start actually succeeded.
     */
    var tvReceiverRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Reads the initial mode here; onPictureInPictureModeChanged keeps it current afterwards.
        playbackInPictureInPicture = isInPictureInPictureMode
        openUpdateFromNotification = intent.action == Updates.OPEN
        UpdateNotifications.initialize(this)
        openRemoteFromNotification = intent.action == "org.lanladex.app.OPEN_REMOTE_MEDIA"
        // The phone shares the Application's model with cast controls and the watch bridge.
        if (!BuildConfig.IS_TV) phoneModel = (application as LanladexApplication).attachPhoneActivity()
        receiveGoogleSignIn(intent)
        setContent {
            // Capturing the model in the model field lets onResume and onStop reach it outside
            // composition; model stays null until the first composition.
            val vm: LanladexModel = phoneModel ?: viewModel<LanladexModel>()
            model = vm
            LaunchedEffect(vm, resumed) { if (resumed) vm.updates.check() }
            // The watch bridge comes back whenever a signed-in phone is resumed with the link on.
            LaunchedEffect(vm.loggedIn, resumed) { enableWatchLink(vm) }
            // Clearing the flag after navigating means each notification tap navigates only once,
            // and a later true value from onNewIntent restarts this effect.
            LaunchedEffect(openUpdateFromNotification) {
                if (!openUpdateFromNotification) return@LaunchedEffect
                vm.go(Screen.UPDATES)
                openUpdateFromNotification = false
            }
            val releaseState = remember { getSharedPreferences(Updates.PREFS, MODE_PRIVATE) }
            // Whenever push_checked_at changes in this preference file while resumed, a forced
            // update check runs; the listener is unregistered when the model changes or the
            // composition leaves.
            DisposableEffect(vm) {
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                    if (key == Updates.PUSH_CHECK && resumed) vm.updates.check(true)
                }
                releaseState.registerOnSharedPreferenceChangeListener(listener)
                onDispose { releaseState.unregisterOnSharedPreferenceChangeListener(listener) }
            }
            val pictureInPictureEligible = vm.screen == Screen.PLAYER && vm.playRequested && vm.playerError.isEmpty()
            LaunchedEffect(pictureInPictureEligible) { configurePictureInPicture(pictureInPictureEligible) }
            // optBoolean gives false when the key is missing, so a pair counts only if it
            // explicitly carries confirmed = true.
            val tvReceiverPaired = vm.loggedIn && vm.pairs.any { it.optBoolean("confirmed") }
            // Losing the pairing stops the service even while paused; starting it needs both a
            // pairing and the resumed state, and is skipped if it is already running.
            LaunchedEffect(tvReceiverPaired, resumed) {
                if (!tvReceiverPaired) {
                    stopTvReceiver()
                } else if (resumed && !tvReceiverRunning) {
                    // A failed start is caught, for example an IllegalStateException thrown when
                    // foreground services cannot start, and leaves the flag false so the next
                    // resume tries again.
                    tvReceiverRunning = runCatching {
                        startForegroundService(
                            Intent(
                                this@MainActivity,
                                TvRemoteReceiverService::class.java
                            )
                        )
                    }.isSuccess
                }
            }
            LaunchedEffect(tvReceiverPaired) {
                if (!tvReceiverPaired) return@LaunchedEffect
                // Cancelled when tvReceiverPaired changes, which ends the loop.
                while (true) {
                    delay(30_000)
                    vm.refreshPairs()
                }
            }
            // The phone's cast: the TV being cast to (its pair id) keeps the controls notification
            // running, a notification tap opens the controls, and presence is polled while shown
            // (the player's own screen, castScreen, does not poll).
            val castCode = if (BuildConfig.IS_TV) null else vm.systemCastTarget
            val showRemote = !BuildConfig.IS_TV && (vm.remoteControlsOpen || vm.screen == Screen.REMOTE)
            val castScreen = vm.screen.takeIf { it == Screen.PLAYER }?.name
            LaunchedEffect(castCode, resumed) { startCastControlsService(castCode) }
            LaunchedEffect(openRemoteFromNotification, castCode, vm.pairsLoaded) { openRemoteFromNotification(castCode, vm) }
            LaunchedEffect(showRemote, castCode, castScreen, resumed) { refreshCastWhileShowing(showRemote, castCode, castScreen, vm) }
            VokkoTheme { App(vm) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == Updates.OPEN) openUpdateFromNotification = true
        if (intent.action == "org.lanladex.app.OPEN_REMOTE_MEDIA") openRemoteFromNotification = true
        receiveGoogleSignIn(intent)
    }

    private fun receiveGoogleSignIn(intent: Intent) {
        val data = intent.data ?: return
        if (intent.action != Intent.ACTION_VIEW
            || data.scheme != "vokko-stream"
            || data.encodedAuthority != "auth"
            || data.encodedPath != "/google"
        ) return
        val code = data.getQueryParameter("code")
        // Only a 64-character lowercase hex code is accepted.
        if (code?.length != 64 || code.any { it !in 'a'..'f' && it !in '0'..'9' }) return
        // Clearing the data makes a repeat call with the same intent return at the null check, so
        // a code is applied at most once.
        intent.data = null
        phoneModel?.completeGoogleSignIn(code)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        model?.foreground()
        model?.refreshPairs()
    }
    override fun onPause() { resumed = false; super.onPause() }

    override fun onDestroy() {
        // A configuration change keeps the receiver running; only a real finish stops it.
        if (!isChangingConfigurations) stopTvReceiver()
        phoneModel?.let {
            (application as LanladexApplication).detachPhoneActivity(isChangingConfigurations)
            phoneModel = null
        }
        super.onDestroy()
    }

    fun stopTvReceiver() {
        if (!tvReceiverRunning) return
        stopService(Intent(this, TvRemoteReceiverService::class.java))
        tvReceiverRunning = false
    }

    /**
     * Auto-enter is set only on API 31 (S) and later, where the builder supports it.
     */
    private fun pictureInPictureParams(autoEnter: Boolean): PictureInPictureParams =
        PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .also { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) it.setAutoEnterEnabled(autoEnter) }
            .build()

    fun configurePictureInPicture(enabled: Boolean) {
        pipEnabled = enabled && canEnterPlayerPictureInPicture
        // The params carry auto-enter, so leaving the app enters picture-in-picture only while eligible.
        if (canEnterPlayerPictureInPicture) runCatching { setPictureInPictureParams(pictureInPictureParams(pipEnabled)) }
    }

    internal val canEnterPlayerPictureInPicture: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    internal fun enterPlayerPictureInPicture() {
        if (!pipEnabled || !canEnterPlayerPictureInPicture) return
        runCatching { enterPictureInPictureMode(pictureInPictureParams(true)) }
    }

    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // On S and later, entry relies on the auto-enter parameter, so only older versions enter
        // manually when the user leaves the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || !pipEnabled) return
        runCatching { enterPictureInPictureMode(pictureInPictureParams(true)) }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        playbackInPictureInPicture = isInPictureInPictureMode
    }

    override fun onStop() {
        model?.background()
        super.onStop()
    }

    private fun enableWatchLink(vm: LanladexModel) {
        // Acts only while resumed and logged in, and only if the watch link setting is enabled and
        // not already listening.
        if (!resumed || !vm.loggedIn || !WatchLink.enabled(this) || WatchLink.listening) return
        runCatching { WatchLink.setEnabled(this, true) }
    }

    private fun startCastControlsService(castCode: String?) {
        if (!resumed || castCode == null) return
        try {
            startForegroundService(Intent(this, CastControlsService::class.java))
        } catch (e: IllegalStateException) {
            Log.w("LanladexCast", "start_service_failed type=${e.javaClass.simpleName}")
        }
    }

    private fun openRemoteFromNotification(castCode: String?, vm: LanladexModel) {
        if (!openRemoteFromNotification) return
        // Without a cast code, the flag stays set until pairs load, so a later call retries. With
        // a code, controls open unless tvOnline is explicitly false (null counts as online), and
        // the flag is cleared either way.
        if (castCode == null && !vm.pairsLoaded) return
        if (castCode != null && vm.tvOnline != false) vm.openCastControls()
        openRemoteFromNotification = false
    }

    private suspend fun refreshCastWhileShowing(
        showRemote: Boolean,
        castCode: String?,
        castScreen: String?,
        vm: LanladexModel
    ) {
        // Example: showRemote false, castCode set and castScreen null polls every 12 s; showRemote
        // true polls every 5 s; a set castScreen without showRemote returns at once. The loop ends
        // only when the coroutine is cancelled.
        if (!resumed || (!showRemote && (castCode == null || castScreen != null))) return
        while (true) {
            delay(if (showRemote) 5_000L else 12_000L)
            vm.refreshCastPresence()
        }
    }

}

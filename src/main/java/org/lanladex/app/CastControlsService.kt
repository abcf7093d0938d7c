/*
 * Runs a foreground service that shows a notification with controls for playback on a cast device.
 * onCreate attaches to the application's cast controls, posts a placeholder, and goes foreground
 * at once. Two coroutines then run: one turns each new playback state into a notification update,
 * or stops the service once there is no state left; the other keeps polling the device. onDestroy
 * undoes this in reverse order and detaches from the application.
 */
package org.lanladex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CastControlsService : Service() {

    /**
     * SupervisorJob keeps a failure in one coroutine from cancelling the other. Dispatchers.Main
     * runs snapshot reads and notification posts on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var controls: CastMediaControls

    override fun onCreate() {
        super.onCreate()

        val manager = getSystemService(NotificationManager::class.java)
        // IMPORTANCE_LOW — no sound
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Воспроизведение на устройстве", NotificationManager.IMPORTANCE_LOW),
        )

        // The model is held by the Application, not by an Activity
        val app = application as LanladexApplication
        // This attach is paired with detachCastControls in onDestroy.
        val model = app.attachCastControls()

        // Every update is posted under the foreground NOTIFICATION_ID, so it replaces the
        // placeholder instead of adding a second notification.
        controls = CastMediaControls(applicationContext, scope, model) { notification ->
            manager?.notify(NOTIFICATION_ID, notification)
        }

        // Go foreground right away with a placeholder until the first state arrives
        val placeholder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("Подключаемся к устройству…")
            .apply {
                // API 31+: the system may defer showing the notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_DEFERRED)
            }
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build()
        // The overload of startForeground that takes a service type exists from API 29 (Q). Older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_ID, placeholder, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(NOTIFICATION_ID, placeholder)

        // No state left to control: stop the service
        scope.launch {
            // snapshotFlow re-runs read whenever snapshot state it touched changes, and emits only
            // values that differ from the last one.
            snapshotFlow { CastMediaControls.State.read(model) }.collect { state ->
                if (state == null) stopSelf() else controls.update(state)
            }
        }

        // Poll device presence every 12 seconds while the service runs
        scope.launch {
            // The loop ends once the scope is cancelled; delay is cancellable too.
            while (isActive) {
                model.refreshCastPresence()
                model.probeTv()
                delay(12_000)
            }
        }
    }

    /**
     * Binding is not supported; the service is only ever started.
     */
    override fun onBind(intent: Intent?): Nothing? = null

    // START_NOT_STICKY: not restarted after the process is killed
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        // The scope is cancelled before clear, so no collector can call update on controls that
        // were already cleared.
        scope.cancel()
        controls.clear()
        // STOP_FOREGROUND_REMOVE also takes the notification off the screen.
        stopForeground(STOP_FOREGROUND_REMOVE)
        (application as LanladexApplication).detachCastControls()
        super.onDestroy()
    }

    companion object {
        internal const val CHANNEL_ID = "cast_playback"
        /**
         * The placeholder and every later controls notification share this ID.
         */
        private const val NOTIFICATION_ID = 30
    }
}

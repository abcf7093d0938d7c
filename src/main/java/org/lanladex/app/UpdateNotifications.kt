/*
 * Posts update notices. initialize creates the notification channel and subscribes to the
 * messaging topic, but only when a FirebaseApp exists. requestCheck schedules ReleaseCheckJob to
 * run once any network is available. notify posts on that same channel and records the release
 * code in a private preference, so each release is announced at most once.
 */
package org.lanladex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

object UpdateNotifications {
    private const val CHANNEL = "lanladex-updates"
    private const val JOB_ID = 724
    private val topic = "lanladex_tv_preview"

    /**
     * True once at least one FirebaseApp is registered; otherwise initialize creates neither the
     * channel nor the topic subscription.
     */
    fun available(context: Context): Boolean = FirebaseApp.getApps(context).isNotEmpty()

    fun initialize(context: Context) {
        if (!available(context)) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Обновления Vokko", NotificationManager.IMPORTANCE_DEFAULT)
        )
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
    }

    fun requestCheck(context: Context) {
        // The fixed JOB_ID means a new request replaces a pending check with the same id instead
        // of adding a second one.
        context.getSystemService(JobScheduler::class.java)?.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, ReleaseCheckJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
        )
    }

    fun notify(context: Context, release: Updates.Release) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // These early returns leave the stored code untouched, so a release skipped while
        // notifications are off, blocked or unpermitted can still be announced later.
        if (!manager.areNotificationsEnabled()) return
        manager.getNotificationChannel(CHANNEL)?.let {
            if (it.importance == NotificationManager.IMPORTANCE_NONE) return
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return

        val preferences = context.getSharedPreferences(Updates.PREFS, Context.MODE_PRIVATE)
        // Example: with notified_code 41 stored, a release coded 41 or lower is dropped and 42
        // proceeds; the default 0 lets any positive code through on first run.
        if (release.code <= preferences.getLong("notified_code", 0)) return
        val intent = Intent(context, MainActivity::class.java)
            .setAction(Updates.OPEN)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(context, JOB_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Доступно обновление Vokko")
            .setContentText("Версия ${release.version} готова к установке")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Reusing JOB_ID as the notification id makes a newer release replace the previous notice
        // instead of stacking.
        manager.notify(JOB_ID, notification)
        preferences.edit().putLong("notified_code", release.code).apply()
    }
}

package org.lanladex.app

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lanladex.stubs.AppHost
import org.lanladex.stubs.StubServers
import org.lanladex.stubs.UpdateServer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/**
 * App updates against the update server's stand-in (UpdateServer), whose envelope is signed with a
 * key of its own: the app's embedded key refuses it, so every check ends in that refusal. Download,
 * install and the notification start from a Release value, as the coordinator hands them one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class UpdatesTest {
    @get:Rule(order = 0)
    val servers = StubServers(fresh = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val refused = "Подпись манифеста обновления неверна."
    private val release get() = Updates.Release(UpdateServer.CODE, UpdateServer.VERSION, UpdateServer.path,
        UpdateServer.apk.size.toLong(), UpdateServer.sha256, "", System.currentTimeMillis() / 1000 + 3600)

    @Test
    fun updatesScreenReportsTheStandInsEnvelopeAsRefused() {
        signIn()
        rule.onAllNodesWithText("Настройки").onFirst().performClick()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Проверить обновления"))
        val before = UpdateServer.checks.get()
        rule.onNodeWithText("Проверить обновления").performClick()
        // Opening the screen forces a check; it fails and the button offers a retry.
        rule.waitUntil(20_000) { "Повторить" in AppHost.texts(rule.activity) }
        val shown = AppHost.texts(rule.activity)
        assertTrue(shown.toString(), "Обновление Vokko" in shown && "Не удалось проверить обновления." in shown)
        assertTrue(UpdateServer.checks.get() > before)
        // Check now: the envelope is fetched again and refused again.
        val retried = UpdateServer.checks.get()
        rule.onNodeWithText("Повторить").performClick()
        rule.waitUntil(20_000) { UpdateServer.checks.get() > retried && "Повторить" in AppHost.texts(rule.activity) }
        assertTrue("Версия 1.7.71" in AppHost.texts(rule.activity))
        // The refusal is the signature check's, in the app's own words.
        assertEquals(refused, assertThrows(IOException::class.java) { Updates(rule.activity).available() }.message)
    }

    @Test
    fun tamperedPayloadIsRefusedTheSameWay() {
        UpdateServer.tampered = true
        val before = UpdateServer.checks.get()
        assertEquals(refused, assertThrows(IOException::class.java) { Updates(rule.activity).available() }.message)
        // The app's own check on resume may fetch too, so at least this one reached the stand-in.
        assertTrue(UpdateServer.checks.get() > before)
    }

    @Test
    fun downloadKeepsTheApkUnderItsHashOnlyWhenTheSha256Matches() {
        val context = rule.activity
        val cache = File(context.cacheDir, "lanladex-updates")
        // The device's side: the installed app and the downloaded archive carry the same signer.
        val packages = shadowOf(context.packageManager)
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signedBy("30820105")
        fun archiveSignedBy(certificate: String) = packages.setPackageArchiveInfo(File(cache, "pending.apk").path, PackageInfo().apply {
            packageName = context.packageName
            longVersionCode = UpdateServer.CODE
            signingInfo = signedBy(certificate)
        })
        // An APK signed by someone else is refused even though its hash matches.
        archiveSignedBy("30820199")
        assertEquals("Подпись или версия APK не совпадает.",
            assertThrows(IOException::class.java) { Updates(context).download(release) {} }.message)
        assertFalse(File(cache, "${UpdateServer.sha256}.apk").exists())
        archiveSignedBy("30820105")
        val wrong = release.copy(sha256 = "0".repeat(64))
        assertEquals("Контрольная сумма обновления не совпадает.",
            assertThrows(IOException::class.java) { Updates(context).download(wrong) {} }.message)
        assertFalse(File(cache, "${wrong.sha256}.apk").exists() || File(cache, "pending.apk").exists())

        val progress = mutableListOf<Int>()
        val file = Updates(context).download(release) { progress += it }
        assertEquals(File(cache, "${UpdateServer.sha256}.apk"), file)
        assertArrayEquals(UpdateServer.apk, file.readBytes())
        assertEquals(100, progress.last())
        assertFalse(File(cache, "pending.apk").exists())
    }

    @Test
    fun installIntentNamesTheFileProviderUri() {
        val context = rule.activity
        val apk = File(context.cacheDir, "lanladex-updates/${UpdateServer.sha256}.apk")
        apk.parentFile!!.mkdirs()
        apk.writeBytes(UpdateServer.apk)
        val updates = Updates(context)
        val intent = updates.installer(apk)
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
        assertEquals(Uri.parse("content://${BuildConfig.APPLICATION_ID}.updates/updates/${UpdateServer.sha256}.apk"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false))
        // Without the install permission the app sends the user to its settings screen.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(updates.canInstall())
        val settings = updates.permissionIntent()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:${BuildConfig.APPLICATION_ID}"), settings.data)
    }

    @Test
    fun releaseChangedPushSchedulesTheCheckOnlyForANewerCode() {
        val context = rule.activity
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        val service = Robolectric.setupService(ReleaseMessagingService::class.java)
        service.onMessageReceived(push(BuildConfig.VERSION_CODE.toString()))
        assertTrue(scheduler.allPendingJobs.isEmpty())
        service.onMessageReceived(push(UpdateServer.CODE.toString()))
        val job = scheduler.allPendingJobs.single()
        assertEquals(724, job.id)
        assertEquals(ComponentName(context, ReleaseCheckJob::class.java), job.service)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        // The job's push_checked_at makes the resumed activity force a check. A write while the
        // resume check still runs is dropped by the coordinator (one job at a time), so the test
        // writes again until a check reaches the server.
        val before = UpdateServer.checks.get()
        val state = context.getSharedPreferences(Updates.PREFS, Context.MODE_PRIVATE)
        var stamp = 0L
        rule.waitUntil(20_000) {
            state.edit().putLong(Updates.PUSH_CHECK, ++stamp).commit()
            // The check ends on the main looper, which waitUntil leaves alone.
            shadowOf(Looper.getMainLooper()).idle()
            UpdateServer.checks.get() > before
        }
    }

    @Test
    fun updateNotificationOpensTheUpdatesScreenAfterSignIn() {
        signIn()
        val context = rule.activity
        shadowOf(context.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        UpdateNotifications.notify(context, release)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(724)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Updates.OPEN, intent.action)
        assertEquals(ComponentName(context, MainActivity::class.java), intent.component)
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        rule.waitUntil(20_000) { "Обновление Vokko" in AppHost.texts(rule.activity) }
    }

    /** The start screen shows "Загрузка" until the stored session is looked up; then sign in. */
    private fun signIn() {
        rule.waitUntil(20_000) { "Войти" in AppHost.texts(rule.activity) }
        AppHost.signIn(rule)
    }

    private fun push(code: String) = RemoteMessage.Builder("updates@fcm.googleapis.com")
        .addData("event", "release_changed").addData("version_code", code).build()

    private fun signedBy(certificate: String): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate)))
    }
}

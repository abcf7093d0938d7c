package org.lanladex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.lanladex.stubs.AppHost
import org.lanladex.stubs.StubServers
import org.lanladex.stubs.Stubs
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Sign-in, a restored session, the session refresh, the chosen profile and logging out, through the
 * sign-in screens, the Settings and Account screens and the stand-in media API (GoogleSignIn.kt for
 * Google's part).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SignInTest {
    @get:Rule(order = 0) val servers = StubServers(fresh = true)

    @get:Rule(order = 1) val factory = object : ExternalResource() {
        override fun before() = AppHost.forgetEarlierApplication()
    }

    /**
     * Effects run on a standard test dispatcher, so that PhoneSignIn's fetch comes back to the main
     * thread as on a device (the default one resumes it on the IO thread, and its state write can
     * miss the screen's recomposition).
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private fun model(activity: MainActivity) = AppHost.model(activity)

    private fun waitFor(timeoutMs: Long, done: () -> Boolean) = AppHost.waitUntil(rule, timeoutMs, done = done)

    private fun sessionsOf(login: String) = Stubs.media.sessions.values.filter { it.device.account.login == login }

    @Test
    fun passwordSignInOpensHome() {
        AppHost.signIn(rule)
        val session = sessionsOf("demo").single()
        // The login carried this installation, and the model holds the account the server named.
        assertNotNull(session.device.installationId)
        assertEquals("demo", model(rule.activity).accountLogin)
    }

    @Test
    fun wrongPasswordShowsRefusal() {
        rule.onNode(hasSetTextAction() and hasText("Логин")).performTextInput("demo")
        rule.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput("wrong")
        rule.onNodeWithText("Войти").performClick()
        waitFor(20_000) { "Проверьте логин и пароль." in AppHost.texts(rule.activity) }
        assertFalse(model(rule.activity).loggedIn)
        assertTrue(Stubs.media.sessions.isEmpty())
        // The refused password is cleared; the login stays for the next try.
        assertTrue("wrong" !in AppHost.texts(rule.activity))
        assertTrue("demo" in AppHost.texts(rule.activity))
    }

    /** Waits for the phone's G button, which shows once PhoneSignIn has fetched the start page's address. */
    private fun awaitGoogleButton() = waitFor(10_000) { "G" in AppHost.texts(rule.activity) }

    /** Presses G and plays the browser: opens the start page the app asked for and returns its redirect. */
    private fun startGoogle(): Uri {
        rule.onNodeWithText("G").performClick()
        waitFor(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        val page = started.data!!
        assertEquals("signin.example", page.host)
        val client = OkHttpClient.Builder().followRedirects(false).build()
        client.newCall(Request.Builder().url(page.toString()).build()).execute().use { response ->
            assertEquals(302, response.code)
            return Uri.parse(response.header("Location")!!)
        }
    }

    /** The browser hands the deep link to the running activity (singleTop), as the system does. */
    private fun deliver(link: Uri) = rule.runOnUiThread {
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, link))
    }

    @Test
    fun googleSignInEndsSignedInAfterTheDeepLink() {
        waitFor(5_000) { "Войти" in AppHost.texts(rule.activity) }
        if (BuildConfig.IS_TV) {
            // Google sign-in is the phone's: the TV screen has no button for it.
            rule.waitForIdle()
            assertTrue("G" !in AppHost.texts(rule.activity))
            return
        }
        awaitGoogleButton()
        val link = startGoogle()
        assertEquals("vokko-stream", link.scheme)
        deliver(link)
        waitFor(20_000) { "Главная" in AppHost.texts(rule.activity) }
        // The stand-in signs in as its Google account, once: the code is spent.
        assertEquals(1, sessionsOf(Stubs.media.google.account).size)
        assertTrue(Stubs.media.google.grants.isEmpty())
        assertEquals(Stubs.media.google.account, model(rule.activity).accountLogin)
    }

    @Test
    fun expiredGoogleCodeShowsNoteAndANewStartSignsIn() {
        if (BuildConfig.IS_TV) return
        awaitGoogleButton()
        val stale = startGoogle()
        Stubs.media.google.expireCodes()
        deliver(stale)
        waitFor(20_000) { "Вход через Google устарел. Начните заново." in AppHost.texts(rule.activity) }
        assertFalse(model(rule.activity).loggedIn)
        assertTrue(Stubs.media.sessions.isEmpty())
        // A new start goes through.
        deliver(startGoogle())
        waitFor(20_000) { "Главная" in AppHost.texts(rule.activity) }
    }

    @Test
    fun secondStartRestoresTheSessionAndTheChosenProfile() {
        AppHost.signIn(rule)
        val vm = model(rule.activity)
        val profiles = Stubs.media.account("demo")!!.profiles.map { it.getString("id") }
        // The first sign-in takes the account's first profile; then the person picks the second.
        assertEquals(profiles[0], vm.profile)
        rule.runOnUiThread { vm.chooseProfile(profiles[1]) }
        assertEquals(profiles[1], vm.profile)
        val session = sessionsOf("demo").single()
        // The installation is forgotten on the server, so the restore must report it again.
        session.device.installation = null
        rule.activityRule.scenario.close()
        AppHost.launch().use { scenario ->
            val activity = AppHost.activity(scenario)
            waitFor(20_000) { "Главная" in AppHost.texts(activity) }
            val restored = model(activity)
            assertNotEquals(vm, restored)
            assertTrue(restored.loggedIn)
            assertEquals(profiles[1], restored.profile)
            // No new login: the stored session goes on, and it told the server its installation.
            assertSame(session, sessionsOf("demo").single())
            waitFor(10_000) { session.device.installationId != null }
        }
    }

    /** Settings' account row (the login) opens the Account screen, which reloads the profiles. */
    private fun openAccount() {
        rule.onAllNodesWithText("Настройки").onFirst().performClick()
        waitFor(10_000) { "Аккаунт и устройства" in AppHost.texts(rule.activity) }
        rule.onNodeWithText("demo").performClick()
        waitFor(10_000) { "Выйти из аккаунта" in AppHost.texts(rule.activity) }
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnA401() {
        AppHost.signIn(rule)
        val session = sessionsOf("demo").single()
        val expired = session.access
        Stubs.media.expireAccessTokens()
        openAccount()
        waitFor(10_000) { session.access != expired }
        rule.waitForIdle()
        val vm = model(rule.activity)
        assertTrue(vm.loggedIn)
        assertEquals(2, vm.profiles.size)
        assertEquals(Screen.ACCOUNT, vm.screen)
    }

    @Test
    fun refusedRefreshEndsTheSession() {
        AppHost.signIn(rule)
        // The server forgets the session (as when it is ended elsewhere): the refresh is refused.
        Stubs.media.sessions.clear()
        rule.onAllNodesWithText("Настройки").onFirst().performClick()
        waitFor(10_000) { "Аккаунт и устройства" in AppHost.texts(rule.activity) }
        rule.onNodeWithText("demo").performClick()
        waitFor(20_000) { "Сессия завершена. Войдите снова." in AppHost.texts(rule.activity) }
        assertTrue("Логин" in AppHost.texts(rule.activity))
        assertFalse(model(rule.activity).canRestoreSession)
    }

    @Test
    fun logoutFromAccountReturnsToSignIn() {
        AppHost.signIn(rule)
        openAccount()
        rule.onNodeWithText("Выйти из аккаунта").performClick()
        waitFor(20_000) { "Логин" in AppHost.texts(rule.activity) }
        assertTrue(Stubs.media.sessions.isEmpty())
        val vm = model(rule.activity)
        assertFalse(vm.canRestoreSession)
        assertEquals(null, vm.profile)
        assertTrue("Восстановить сессию" !in AppHost.texts(rule.activity))
    }
}

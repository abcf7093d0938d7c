/*
 * The start command (README): runs the app the way the manifest launches it, on Robolectric as
 * this machine's Android host. It starts the stand-in servers, launches the launcher activity
 * (MainActivity) with LanladexApplication, lets it settle, prints the texts on screen and writes a
 * PNG of the screen to target/screenshots/start-<flavour>.png. Given -Dstart.login and
 * -Dstart.password (an account of stubs/catalog.json), it also signs in on the sign-in screen and
 * prints and draws the screen it reaches (start-<flavour>-signed-in.png). Run with
 * `mvn -B test -Dtest=StartApp` (tv) or add `-Pphone`.
 */
package org.lanladex.stubs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lanladex.app.BuildConfig
import org.lanladex.app.MainActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A screen the size the tests use (1280×800 dp), so the layout is drawn as on a TV or tablet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class StartApp {
    @get:Rule(order = 0)
    val servers = StubServers()

    /**
     * Effects run on a standard test dispatcher, so that an effect's work comes back to the main
     * thread as on a device (the rule's default dispatcher resumes it on the IO thread).
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun start() {
        AppHost.waitUntil(rule, seen = { "no sign-in screen: ${AppHost.texts(rule.activity)}" }) { "Войти" in AppHost.texts(rule.activity) }
        settle(5_000)
        show("start-${BuildConfig.FLAVOR}")
        val login = System.getProperty("start.login") ?: return
        AppHost.signIn(rule, login, System.getProperty("start.password").orEmpty())
        settle(10_000)
        show("start-${BuildConfig.FLAVOR}-signed-in")
    }

    /** Lets the screen's own requests (the sign-in options, popular titles, posters) land before it is drawn. */
    private fun settle(ms: Long) {
        runCatching { AppHost.waitUntil(rule, ms) { false } }
    }

    private fun show(name: String) {
        println("== ${BuildConfig.FLAVOR}: on screen ==")
        AppHost.texts(rule.activity).forEach(::println)
        println("== PNG: ${AppHost.screenshot(rule.activity, name).absolutePath}")
    }
}

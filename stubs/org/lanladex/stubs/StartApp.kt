/*
 * The start command (README): runs the app the way the manifest launches it, on Robolectric as
 * this machine's Android host. It starts the stand-in servers, launches the launcher activity with
 * LanladexApplication, lets it settle, prints the texts on screen and writes a PNG of the screen
 * to target/screenshots/start-<flavour>.png. Run with `mvn -B test -Dtest=StartApp` (tv) or add
 * `-Pphone`.
 */
package org.lanladex.stubs

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lanladex.app.BuildConfig
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val servers = StubServers()

    @Test
    fun start() {
        AppHost.launch().use { scenario ->
            AppHost.settle(3_000)
            val activity = AppHost.activity(scenario)
            println("== ${BuildConfig.FLAVOR}: on screen ==")
            AppHost.texts(activity).forEach(::println)
            println("== PNG: ${AppHost.screenshot(activity, "start-${BuildConfig.FLAVOR}").absolutePath}")
        }
    }
}

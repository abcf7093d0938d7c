/*
 * Stands in for the device's side of running the app under Robolectric (this machine's Android
 * host): launching the launcher activity as the manifest declares it, letting the main looper run
 * while the app's own threads work on real time, and reading what the screen shows (its texts, and
 * a PNG drawn from the window).
 */
package org.lanladex.stubs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.lanladex.app.LanladexModel
import org.lanladex.app.MainActivity
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

object AppHost {
    /** Launches the activity the launcher would start, with the manifest's application. */
    fun launch(): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return ActivityScenario.launch<MainActivity>(intent).also { settle(1_000) }
    }

    /** Runs the main looper in small steps until done() holds or timeoutMs of wall time pass. */
    fun settle(timeoutMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    /**
     * The view model factory keeps an earlier test's Application in a static field of the sandbox;
     * a model made from it would read that test's preferences and cache folder (and restore its
     * session). Forgets it; called before the activity is launched.
     */
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** The model the activity shows (the activity's own on a TV, the Application's on a phone). */
    fun model(activity: MainActivity): LanladexModel =
        MainActivity::class.java.getDeclaredField("model").apply { isAccessible = true }.get(activity) as LanladexModel

    /**
     * Waits until [done] holds while the main looper runs: the model's coroutines resume there, and
     * Compose's waitUntil alone does not run it while nothing on screen moves. A timeout fails with
     * [seen], what came instead.
     */
    fun waitUntil(
        rule: AndroidComposeTestRule<*, *>,
        timeoutMs: Long = 20_000,
        seen: () -> String = { "" },
        done: () -> Boolean,
    ) = try {
        rule.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            done()
        }
    } catch (timeout: ComposeTimeoutException) {
        throw AssertionError(seen(), timeout)
    }

    fun activity(scenario: ActivityScenario<MainActivity>): MainActivity {
        var found: MainActivity? = null
        scenario.onActivity { found = it }
        return found!!
    }

    /**
     * Signs in through the sign-in screen as a person would (the TV's and the phone's screens both
     * label their fields Логин and Пароль and their button Войти) and waits until the screen shows
     * [expect] (by default HOME's sidebar entry).
     */
    fun signIn(
        rule: AndroidComposeTestRule<*, MainActivity>,
        login: String = "demo",
        password: String = "demo-password",
        expect: String = "Главная",
    ) {
        waitUntil(rule, seen = { "no sign-in screen: ${texts(rule.activity)}" }) { "Войти" in texts(rule.activity) }
        rule.onNode(hasSetTextAction() and hasText("Логин")).performTextInput(login)
        rule.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput(password)
        rule.onNodeWithText("Войти").performClick()
        waitUntil(rule, seen = { "no $expect after signing in: ${texts(rule.activity)}" }) { expect in texts(rule.activity) }
    }

    /** Every text, editable text and content description on screen, in layout order. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            node.children.forEach(::walk)
        }
        composeRoots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out.filter { it.isNotBlank() }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws the window into target/screenshots/<name>.png. */
    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot.dir", "target/screenshots"), "$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

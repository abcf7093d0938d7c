package org.lanladex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lanladex.stubs.AppHost
import org.lanladex.stubs.StubServers
import org.robolectric.RobolectricTestRunner

/** The app starts as the launcher starts it, on the sign-in screen of its flavour, and signs in to HOME. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0)
    val servers = StubServers(fresh = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheFlavoursSignInThenHome() {
        assertTrue(rule.activity.application is LanladexApplication)
        // The stored-session check shows Загрузка first.
        rule.waitUntil(20_000) { "Войти" in AppHost.texts(rule.activity) }
        val texts = AppHost.texts(rule.activity)
        assertTrue(texts.toString(), "Войти" in texts)
        // Only the phone's sign-in screen (PhoneSignIn) has a registration button.
        assertEquals(!BuildConfig.IS_TV, "Регистрация" in texts)
        AppHost.signIn(rule)
        val home = AppHost.texts(rule.activity)
        assertFalse("Войти" in home)
        assertTrue(home.containsAll(listOf("Главная", "Поиск", "Настройки")))
    }
}

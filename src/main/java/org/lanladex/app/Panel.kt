/*
 * Lists the player's side panels, each with the title shown to the user.
 */
package org.lanladex.app

internal enum class Panel(val title: String) {
    AUDIO("Аудиодорожка"),
    SUBTITLES("Субтитры"),
    QUALITY("Видеодорожка"),
    SPEED("Скорость"),
    EPISODES("Эпизоды"),
    TIMER("Таймер сна"),
}

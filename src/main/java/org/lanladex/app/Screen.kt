/*
 * The screens the model can show. Only go and back change the current one; browseScreens names
 * those that keep their own search query.
 */
package org.lanladex.app

enum class Screen {
    HOME, MOVIES, SERIES, ANIMATION, TV_SHOW, REALITY, SPORT, SEARCH, MEDIA, FILES, PLAYER, LIBRARY,
    FAVORITES, PLAYLIST, HISTORY, WATCHING, SETTINGS, ACCOUNT, UPDATES, REMOTE,
}

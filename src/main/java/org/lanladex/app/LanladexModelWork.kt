/*
 * Runs a suspending action on the model and, if it fails, logs the failure, clears the account
 * when the session looks expired, and sets a user-facing note.
 */
package org.lanladex.app

import java.util.concurrent.CancellationException

internal suspend fun LanladexModel.workAction(action: suspend () -> Unit) {
    try {
        action()
    } catch (failure: CancellationException) {
        // Cancellation is an Exception too, so it is rethrown here before the general catch below
        // can swallow it.
        throw failure
    } catch (failure: Exception) {
        logFailure("client_action", failure)
        // The account connection is gone while the user still counts as logged in.
        val expired = !accounts.connected && loggedIn
        if (expired) clearAccount()
        val status = (failure as? ApiFailure)?.status
        note = when {
            status == 401 -> if (expired) {
                "Сессия завершена. Войдите снова."
            } else {
                "Проверьте логин и пароль."
            }
            status == 409 -> "Данные изменились. Обновите экран и повторите."
            else -> failure.message?.takeIf {
                it.startsWith("Не ") ||
                    it.startsWith("Мало ") ||
                    it.startsWith("Раздача ") ||
                    it.startsWith("Сервис ")
            } ?: "Не удалось выполнить действие."
        }
    }
}

/*
 * Keeps fixed Compose content blocks for the sign-in and update screens as properties of two
 * singleton objects. Object properties are initialized once, so every read returns the same lambda
 * instance. Lambdas with a LazyItemScope receiver fit lazy list items, and those with a RowScope
 * receiver fit Material3 button content. Plain ones fit slots such as text field labels or box
 * content.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Кэш лямбд экрана входа (TvSignIn). */
internal object TvSignInSlots
{
    /** Логотип в элементе списка. */
    internal val listLogo: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The in-list logo is drawn at 174 dp, which is smaller than the 212 dp centered
            // variant below.
            Brand(width = 174.dp)
        }

    /** Логотип по центру во весь доступный размер. */
    internal val centeredLogo: @Composable () -> Unit =
        @Composable {
            // Box fills all the space it is given and centers its child, so the logo stays in the
            // middle whatever the parent's size.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Brand(width = 212.dp)
            }
        }

    /** Заголовок экрана входа. */
    internal val signInTitle: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                text = "Вход в аккаунт",
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.6).sp,
                lineHeight = 36.sp
            )
        }

    /** Подпись поля логина. */
    internal val loginLabel: @Composable () -> Unit =
        @Composable {
            Text("Логин или почта")
        }

    /** Подпись поля пароля. */
    internal val passwordLabel: @Composable () -> Unit =
        @Composable {
            Text("Пароль")
        }

    /** Содержимое кнопки входа. */
    internal val signInButtonText: @Composable RowScope.() -> Unit =
        @Composable {
            // Only the sign-in label is semi-bold, while the retry and notification button labels
            // use the default weight.
            Text(text = "Войти", fontWeight = FontWeight.SemiBold)
        }

    /** Содержимое кнопки повторного подключения. */
    internal val retryConnectionButtonText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Повторить подключение")
        }
}

/** Кэш лямбд экрана обновления (UpdatePage). */
internal object UpdatePageSlots
{
    /** Содержимое кнопки включения уведомлений. */
    internal val enableNotificationsButtonText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Включить уведомления")
        }
}

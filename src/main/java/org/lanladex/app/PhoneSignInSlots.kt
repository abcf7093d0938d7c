/*
 * Holds fixed composable pieces for the sign-in screen: labels and leading icons for the login and
 * password fields, and contents for the Google, create-account and retry-connection buttons. Each
 * is a val in an object, so every use shares one instance.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Shared field labels, icons and button contents of the sign-in screen.
internal object PhoneSignInSlots {
  internal val loginLabel: @Composable () -> Unit = {
    Text(text = "Логин или почта")
  }

  /**
   * The icon is decorative: a null contentDescription makes accessibility services skip it.
   */
  internal val loginIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.PersonOutline, contentDescription = null)
  }

  internal val passwordLabel: @Composable () -> Unit = {
    Text(text = "Пароль")
  }

  internal val passwordIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Lock, contentDescription = null)
  }

  /**
   * Color.Unspecified turns off tinting, so the drawable keeps its own colors. The icon is fixed
   * at 20dp.
   */
  internal val googleButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.google_sign_in),
      contentDescription = "Войти через Google",
      modifier = Modifier.size(20.dp),
      tint = Color.Unspecified,
    )
  }

  internal val createAccountButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Создать аккаунт")
  }

  /**
   * Label for the button that retries the connection.
   */
  internal val retryConnectionButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Повторить подключение")
  }
}

/*
 * Holds ready-made composable content blocks for a cast-device screen: a heading, section titles,
 * button labels, icons and dialog texts. Each block is a lambda stored in a val of a single
 * object, so every caller gets the same instance on every access. The receiver type of each lambda
 * decides where it can be passed: LazyItemScope blocks go into lazy list items, RowScope blocks
 * into row-shaped slots such as button content, and plain blocks into any composable slot.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Cast
import androidx.compose.material.icons.outlined.CastConnected
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.SettingsRemote
import androidx.compose.material.icons.outlined.VolumeDown
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Has no state beyond these immutable lambda fields, so the order of access never matters.
 */
internal object CastDeviceScreenSlots {
    /**
     * The heading semantics lets screen readers jump to this title; bottom padding of 8.dp
     * separates it from the first list item.
     */
    val castTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = "Трансляция",
            modifier = Modifier.padding(bottom = 8.dp).semantics { heading() },
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }

    val retryButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Повторить")
    }

    /**
     * The title text is passed on to CastSectionTitle, which draws it.
     */
    val myDevicesTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        CastSectionTitle("Мои устройства")
    }

    val pendingTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        CastSectionTitle("Ожидают подтверждения")
    }

    val backButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Назад")
    }

    /**
     * Lays out a 20.dp icon, an 8.dp gap and the label in one row, which is why this block needs a
     * RowScope receiver.
     */
    val connectButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Outlined.Add, null, Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Подключить устройство")
    }

    /**
     * A null content description makes the icon decorative, so accessibility services skip it and
     * rely on the nearby text.
     */
    val settingsRemoteIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.SettingsRemote, null)
    }

    val openRemoteText: @Composable () -> Unit = @Composable {
        Text("Открыть пульт")
    }

    val disconnectText: @Composable () -> Unit = @Composable {
        Text("Отключить")
    }

    val disconnectIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.LinkOff, null)
    }

    /**
     * Draws the same LinkOff icon as disconnectIcon but is a separate field, so either one can
     * change without affecting the other.
     */
    val unlinkIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.LinkOff, null)
    }

    val castIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Cast, null)
    }

    val connectDeviceCentered: @Composable () -> Unit = @Composable {
        Text("Подключить устройство", textAlign = TextAlign.Center)
    }

    val sixDigitCodeText: @Composable () -> Unit = @Composable {
        Text("Код из 6 цифр")
    }

    val cancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("Отмена")
    }

    /**
     * Unlike the decorative icons, this one has a description that screen readers announce.
     */
    val closeIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Close, "Закрыть пульт")
    }

    val remoteSettingsTitle: @Composable () -> Unit = @Composable {
        Text("Настройки пульта")
    }

    val doneText: @Composable RowScope.() -> Unit = @Composable {
        Text("Готово")
    }

    val selectDeviceIcon: @Composable () -> Unit = @Composable {
        // The tint is fixed to white whatever the theme colours are.
        Icon(Icons.Outlined.CastConnected, "Выбрать устройство", tint = Color.White)
    }

    val volumeDownIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.VolumeDown, "Тише")
    }

    val volumeUpIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.VolumeUp, "Громче")
    }
}

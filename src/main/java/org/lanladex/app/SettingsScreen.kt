/*
 * Draws the settings and account screens in Compose. Every value shown is read straight from
 * LanladexModel, and changes go back only through its methods. Settings keeps one remembered
 * Boolean per dialog: clicking a row sets its flag, the matching dialog is composed below the list
 * while the flag is true, and the dialog's close callback clears it. All rows go through
 * SettingsAction or SettingsRow, which share one layout of icon, title and value with a focus
 * highlight, and SettingsGroup wraps them in captioned rounded cards. SettingChoice is a generic
 * single-choice dialog shared by the quality and audio language settings.
 */
package org.lanladex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Cast
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.HighQuality
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Watch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Pairs of maximum video height in pixels and its label, with 0 as the no-limit entry. The first
 * values are compared with model.maxVideoHeight both for the row label and for which radio button
 * is checked.
 */
private val qualities = listOf(
    0 to "Любое",
    720 to "До 720p",
    1080 to "До 1080p",
    2160 to "До 2160p"
)

/**
 * Pairs of audio language code and label, with the empty code as the any-language entry. The codes
 * are matched against model.audioLanguage.
 */
private val languages = listOf(
    "" to "Любая",
    "rus" to "Русская",
    "eng" to "Английская"
)

/**
 * The dialog flags are remembered in this composable, so they survive recomposition but reset when
 * the screen leaves composition. An open dialog is therefore not shown again when the user comes
 * back.
 */
@Composable
fun Settings(model: LanladexModel) {
    val qualityDialog = remember { mutableStateOf(false) }
    val languageDialog = remember { mutableStateOf(false) }
    val trackerDialog = remember { mutableStateOf(false) }
    val watchDialog = remember { mutableStateOf(false) }
    val cacheDialog = remember { mutableStateOf(false) }
    // A height missing from the list still gets a label built from the number. For example, 1440
    // matches no pair and shows До 1440p, while 0 maps to the first entry.
    val currentQuality = qualities.firstOrNull { it.first == model.maxVideoHeight }
        ?.second ?: "До ${model.maxVideoHeight}p"
    // An unknown language code falls back to the same label as the empty code, so the row shows
    // both the same way.
    val currentLanguage = languages.firstOrNull { it.first == model.audioLanguage }
        ?.second ?: "Любая"

    // widthIn caps the column at 720dp before fillMaxSize is applied, so the column fills narrow
    // screens and stops at 720dp on wide ones.
    Column(Modifier.widthIn(max = 720.dp).fillMaxSize()) {
        SettingsHeading("Настройки")
        // Results of the dialogs (RuTracker, cache) arrive as the model's note.
        if (model.note.isNotBlank()) Text(model.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Each group is one lazy item, so the 18dp spacing separates groups, not the rows inside a
        // group.
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            item {
                SettingsGroup("Аккаунт и устройства") {
                    val login = model.accountLogin
                    Box(Modifier.fillMaxWidth()) {
                        // A non-null login serves as both the title and the avatar source, so the
                        // row shows its initial instead of the person icon. Without a login the
                        // row shows a generic title and the icon, and the ID line appears only
                        // when accountUiId is non-null.
                        SettingsAction(
                            login ?: "Аккаунт",
                            model.accountUiId?.let { "ID $it" },
                            Icons.Outlined.PersonOutline,
                            login
                        ) {
                            model.go(Screen.ACCOUNT)
                        }
                    }
                    SettingsDivider()
                    SettingsAction(
                        "Управление с телефона",
                        icon = Icons.Outlined.Cast,
                        action = { model.go(Screen.REMOTE) }
                    )
                    // The watch bridge runs on the phone, beside the TV it controls.
                    if (!BuildConfig.IS_TV) {
                        SettingsDivider()
                        SettingsAction("Часы", icon = Icons.Outlined.Watch) { watchDialog.value = true }
                    }
                }
            }

            item {
                SettingsGroup("Воспроизведение") {
                    SettingsAction("Качество видео", currentQuality, Icons.Outlined.HighQuality) {
                        qualityDialog.value = true
                    }
                    SettingsDivider()
                    SettingsAction("Язык озвучки", currentLanguage, Icons.Outlined.RecordVoiceOver) {
                        languageDialog.value = true
                    }
                    SettingsDivider()
                    // The whole row is the toggle target, and Role.Switch gives it switch
                    // semantics for accessibility. The Switch gets a null onCheckedChange, so it
                    // is not interactive on its own and only mirrors model.autoplay.
                    SettingsRow(
                        title = "Следующая серия",
                        value = "Запускать автоматически",
                        icon = Icons.Outlined.SkipNext,
                        modifier = Modifier.toggleable(
                            value = model.autoplay,
                            role = Role.Switch,
                            onValueChange = { model.toggleAutoplay() }
                        ),
                        trailing = { Switch(checked = model.autoplay, onCheckedChange = null) }
                    )
                }
            }

            item {
                SettingsGroup("Источники") {
                    // The label follows model.rutrackerConnected on every recomposition. The same
                    // flag decides, inside TrackerSettings, whether the dialog connects or
                    // disconnects.
                    SettingsAction(
                        title = "RuTracker.org",
                        value = if (model.rutrackerConnected) "Подключён" else "Не подключён",
                        icon = Icons.Outlined.Link
                    ) {
                        trackerDialog.value = true
                    }
                }
            }

            item {
                SettingsGroup("Хранилище и обновления") {
                    // The value line is the current model.cacheBytes passed through sizeLabel. The
                    // confirmation dialog below shows the same figure.
                    SettingsAction("Очистить видеокеш", sizeLabel(model.cacheBytes), Icons.Outlined.DeleteSweep) {
                        cacheDialog.value = true
                    }
                    SettingsDivider()
                    SettingsAction(
                        title = "Проверить обновления",
                        value = "Версия 1.7.71",
                        icon = Icons.Outlined.SystemUpdate,
                        action = { model.go(Screen.UPDATES) }
                    )
                }
                Text(
                    "This product uses the TMDB API but is not endorsed or certified by TMDB.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 14.dp)
                )
            }
        }
    }

    // Each save passes the other preference through unchanged from the model, because
    // updateVideoPreferences takes both values in one call. For example, picking 1080 keeps the
    // current audioLanguage.
    if (qualityDialog.value) {
        SettingChoice(
            title = "Качество видео",
            choices = qualities,
            selected = model.maxVideoHeight,
            close = { qualityDialog.value = false },
            save = { model.updateVideoPreferences(it, model.audioLanguage) }
        )
    }
    if (languageDialog.value) {
        SettingChoice(
            title = "Язык озвучки",
            choices = languages,
            selected = model.audioLanguage,
            close = { languageDialog.value = false },
            save = { model.updateVideoPreferences(model.maxVideoHeight, it) }
        )
    }
    // TrackerSettings holds its text fields in its own remembered state. That state is discarded
    // when the flag clears, so the fields start empty each time the dialog opens.
    if (trackerDialog.value) {
        TrackerSettings(model) { trackerDialog.value = false }
    }
    if (watchDialog.value) {
        WatchSettings(model) { watchDialog.value = false }
    }

    // The confirm click clears the flag before calling cleanCache(true), so the dialog is
    // dismissed by the same click that starts cleaning.
    if (cacheDialog.value) {
        AlertDialog(
            onDismissRequest = { cacheDialog.value = false },
            title = { Text("Очистить видеокеш?") },
            text = { Text("Занято ${sizeLabel(model.cacheBytes)}") },
            confirmButton = {
                TextButton(onClick = {
                    cacheDialog.value = false
                    model.cleanCache(true)
                }) { Text("Очистить") }
            },
            dismissButton = {
                TextButton(onClick = { cacheDialog.value = false }) { Text("Отмена") }
            }
        )
    }
}

/**
 * Shows the account ID as plain text, the login as a non-clickable row with its initial, and a
 * logout action. Any line whose value is null in the model is left out.
 */
@Composable
fun Account(model: LanladexModel) {
    Column(Modifier.widthIn(max = 720.dp).fillMaxWidth()) {
        SettingsHeading("Аккаунт")
        SettingsGroup(null) {
            model.accountUiId?.let { Text("ID $it") }
            model.accountLogin?.let {
                SettingsRow(it, null, Icons.Outlined.PersonOutline, it)
                // The divider is drawn only together with the login row, so the logout action
                // never sits under a divider with nothing above it.
                SettingsDivider()
            }
            SettingsAction("Выйти из аккаунта", icon = Icons.AutoMirrored.Outlined.Logout) {
                model.logout()
            }
        }
    }
}

/**
 * Binary units with Russian names and one decimal above bytes, as the cache row shows them:
 * 1_288_490_189 gives "1.2 ГБ", 512 gives "512 Б".
 */
private fun sizeLabel(bytes: Long): String {
    val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")
    var value = bytes.coerceAtLeast(0L).toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    return if (unit == 0) "${value.toLong()} Б" else String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}

/**
 * The heading semantics let accessibility services jump between the screen title and the group
 * captions.
 */
@Composable
private fun SettingsHeading(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 18.dp).semantics { heading() }
    )
}

/**
 * A null title drops the caption, as Account does. The content rows stack in a Column inside a
 * rounded Surface, so rows and dividers are drawn within the card's 12dp corners.
 */
@Composable
private fun SettingsGroup(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        title?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(start = 3.dp).semantics { heading() }
            )
        }
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(Modifier.fillMaxWidth(), content = content)
        }
    }
}

/**
 * The start padding keeps the separator out of the icon column, so it begins beside the text
 * instead of crossing the whole card.
 */
@Composable
private fun SettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.42f)
    )
}

/**
 * Turns a row into a click target by passing clickable as the row's extra modifier, with empty
 * trailing content. The defaults let callers leave out value and avatar.
 */
@Composable
private fun SettingsAction(
    title: String,
    value: String? = null,
    icon: ImageVector,
    avatar: String? = null,
    action: () -> Unit
) {
    SettingsRow(title, value, icon, avatar, Modifier.clickable(onClick = action)) {}
}

@Composable
private fun SettingsRow(
    title: String,
    value: String?,
    icon: ImageVector,
    avatar: String? = null,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {}
) {
    val colors = MaterialTheme.colorScheme
    // Each row keeps its own focus flag. onFocusChanged writes it and focusPaint reads it on the
    // next recomposition.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // The order of modifiers matters. Clipping first keeps the focus paint and the click, toggle
    // or selection indication inside the 10dp corners. onFocusChanged sits before the caller's
    // modifier, so it reports the focus of the target that modifier adds. Padding comes last, so
    // the whole padded row reacts to input, not just its content.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .clip(shape)
            .onFocusChanged { focused.value = it.isFocused }
            .focusPaint(focused.value, 10.dp, colors.primary, focusFill = colors.secondaryContainer)
            .then(modifier)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 32dp box keeps titles aligned whether a row shows an icon or an avatar.
        Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            if (avatar == null) {
                Icon(icon, null, Modifier.size(22.dp), tint = colors.primary)
            } else {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(colors.secondaryContainer, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Locale.ROOT keeps the initial the same on every device locale. For example,
                    // ivan gives I, and an empty login leaves the circle blank.
                    Text(
                        avatar.take(1).uppercase(Locale.ROOT),
                        color = colors.onSecondaryContainer,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // weight(1f) gives the text all the width left over by the icon box and the trailing
        // content, which pushes the trailing content to the end of the row.
        Column(
            Modifier.weight(1f).padding(end = 0.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(title, color = colors.onSurface, style = MaterialTheme.typography.titleSmall)
            value?.let {
                Text(it, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        trailing()
    }
}

/**
 * Picking an entry saves and closes at once, so the confirm slot is empty. Cancel or dismissing
 * closes without saving. T only needs equals, to match selected against the first value of each
 * pair.
 */
@Composable
private fun <T> SettingChoice(
    title: String,
    choices: List<Pair<T, String>>,
    selected: T,
    close: () -> Unit,
    save: (T) -> Unit
) {
    val firstFocus = remember { FocusRequester() }
    // LaunchedEffect keyed on Unit requests focus once, after the rows holding the requester have
    // been composed. Keyboard or remote focus then lands on the current choice when the dialog
    // opens.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = {
            Column(
                Modifier.selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Initial focus goes to the selected choice, or to the first one if the selection isn't listed.
                val unknownSelected = choices.none { it.first == selected }
                // With the lists here, whose first values are distinct, exactly one row gets
                // firstFocus. For example, if selected is 1440, no pair matches, every radio is
                // unchecked, and index 0 takes the requester.
                choices.forEachIndexed { index, choice ->
                    SettingsRow(
                        title = choice.second,
                        value = null,
                        icon = if (choice.first == selected) {
                            Icons.Outlined.RadioButtonChecked
                        } else {
                            Icons.Outlined.RadioButtonUnchecked
                        },
                        modifier = Modifier
                            .then(
                                if (choice.first == selected || index == 0 && unknownSelected) {
                                    Modifier.focusRequester(firstFocus)
                                } else {
                                    Modifier
                                }
                            )
                            .selectable(
                                selected = choice.first == selected,
                                role = Role.RadioButton,
                                onClick = {
                                    save(choice.first)
                                    close()
                                }
                            )
                    )
                }
            }
            LaunchedEffect(Unit) { firstFocus.requestFocus() }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = close) { Text("Отмена") }
        }
    )
}

/**
 * Login and password exist only in this dialog's remembered state and are handed to
 * model.connectRutracker on confirm. When already connected, the fields are hidden and the same
 * button disconnects instead.
 */
@Composable
private fun TrackerSettings(model: LanladexModel, close: () -> Unit) {
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The confirm button reads model.rutrackerConnected once per composition and uses that value
    // for both its label and its click. While disconnected, the button stays disabled until the
    // login has a non-blank character and the password is non-empty.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("RuTracker.org") },
        text = {
            if (model.rutrackerConnected) {
                Text("Сейчас подключён.")
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        login,
                        { login = it },
                        label = { Text("Логин") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The password is masked on screen and asks for a password keyboard, but it is
                    // kept as plain text in state until it is passed to the model.
                    OutlinedTextField(
                        password,
                        { password = it },
                        label = { Text("Пароль") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                }
            }
        },
        confirmButton = {
            val connected = model.rutrackerConnected
            TextButton(
                onClick = {
                    if (connected) model.disconnectRutracker()
                    else model.connectRutracker(login, password)
                    close()
                },
                enabled = connected || login.isNotBlank() && password.isNotEmpty()
            ) { Text(if (connected) "Отключить" else "Подключить") }
        },
        dismissButton = {
            TextButton(onClick = close) { Text("Отмена") }
        }
    )
}

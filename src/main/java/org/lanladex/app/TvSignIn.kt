/*
 * Renders a sign-in screen with a login and password form for a wide, TV-style layout. While
 * `model.authBusy` is true, the screen shows only a loading surface. Otherwise it shows a cropped
 * background image, faded by a gradient, behind a left-aligned scrolling form. The form holds the
 * two fields, a submit button, a registration hint, an optional restore-session action and the
 * model's note. The IME Done action and the button share one submit path: clear focus, hide the
 * keyboard, pass both values to `model.login`, then empty the password field. Apart from the field
 * text and the button's focus flag, all state is read from the model.
 */
package org.lanladex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun TvSignIn(model: LanladexModel) {
    // `rememberSaveable` keeps the login across configuration changes. The password uses plain
    // `remember`, so it is never written into saved instance state and is lost on recreation.
    var login by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // This flag is set by the submit button's `onFocusChanged`, not by the login field. It drives
    // the button's content color and its focus paint.
    val submitFocused = remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Whitespace-only text counts as blank, so login "a" with password " " gives false. An
    // in-flight auth request also blocks submission.
    val canSubmit = login.isNotBlank() && password.isNotBlank() && !model.authBusy

    // The state above is created before this early return, so it stays in the composition and the
    // typed login is still there when the busy period ends.
    if (model.authBusy) {
        LoadingSurface(
            Modifier
                .fillMaxSize()
                .background(colors.background)
                .safeDrawingPadding(),
            true,
        ) {}
        return
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        // The image covers the right 70% of the width at full height, cropped to fill. It is
        // decorative, so it has no content description.
        AsyncImage(
            model = "file:///android_asset/vokko-night.webp",
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxWidth(0.70f)
                .fillMaxHeight(),
        )
        // Fades the background image out towards the form on the left
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to colors.background,
                        0.32f to colors.background,
                        0.52f to colors.background.copy(alpha = 0.81f),
                        0.83f to Color.Transparent,
                    ),
                ),
        )
        // The padding is 7% of the available width, clamped to 24–84dp. For example, 960dp gives
        // 67.2dp, while 1280dp gives 89.6dp and is clamped to 84dp.
        val horizontalPadding = (maxWidth * 0.07f).coerceIn(24.dp, 84.dp)
        // The form hugs the start edge and is inset by the system bars and the on-screen keyboard,
        // so the fields stay visible while typing. Its width is capped at 370dp.
        LazyColumn(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .safeDrawingPadding()
                .imePadding()
                .padding(start = horizontalPadding)
                .widthIn(max = 370.dp)
                .fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Together with the 12dp item spacing, the two 1dp spacers push the first field 26dp
            // below the 18dp content padding.
            item { Spacer(Modifier.height(1.dp)) }
            item { Spacer(Modifier.height(1.dp)) }
        // The Next action moves focus down to the password field.
        item {
            OutlinedTextField(
                value = login,
                onValueChange = { login = it },
                label = { Text("Логин") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(
                    onNext = {
                        focusManager.moveFocus(FocusDirection.Down)
                    },
                ),
            )
        }
        item {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Пароль") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (canSubmit) {
                            // `canSubmit` is checked again in `onDone` because the IME action
                            // fires even when the button is disabled. The password is cleared only
                            // after its current value has been handed to `model.login`.
                            focusManager.clearFocus()
                            keyboard?.hide()
                            model.login(login, password)
                            password = ""
                        }
                    },
                ),
            )
        }
        item {
            // This is the same guard and submit sequence as the password field's `onDone`. The
            // container is transparent, so when enabled the visible fill comes from the focus
            // paint, and when disabled from the 80%-alpha `secondaryContainer`.
            Button(
                onClick = {
                    if (!canSubmit) return@Button
                    focusManager.clearFocus()
                    keyboard?.hide()
                    model.login(login, password)
                    password = ""
                },
                enabled = canSubmit,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = if (submitFocused.value) colors.onPrimary else colors.onSurface,
                    disabledContainerColor = colors.secondaryContainer.copy(alpha = 0.80f),
                    disabledContentColor = colors.onSurfaceVariant,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .onFocusChanged { submitFocused.value = it.isFocused }
                    // Focus highlight only while the form can be submitted
                    .then(
                        if (canSubmit) {
                            // `submitFocused.value` is read during composition, so every focus
                            // change recomposes the button and updates both this paint and the
                            // content color.
                            Modifier.focusPaint(
                                submitFocused.value,
                                8.dp,
                                colors.primary,
                                colors.secondaryContainer,
                                colors.primary,
                            )
                        } else {
                            // The empty `Modifier` leaves the chain unchanged when submission is
                            // not possible.
                            Modifier
                        },
                    ),
            ) {
                Text("Войти")
            }
        }
        // The registration hint is static and centered across the full form width.
        item {
            Text(
                "Регистрация на сайте cinema.example",
                color = colors.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
            // The restore-session action appears only when the model allows it, and it calls
            // `model.restoreSession` directly without touching the fields.
            if (model.canRestoreSession) {
                item {
                    TextButton(onClick = { model.restoreSession() }) {
                        Text("Восстановить сессию")
                    }
                }
            }
            // The note is read from the model on each recomposition and is shown only when it is
            // non-blank, so an empty or whitespace-only note adds no item.
            if (model.note.isNotBlank()) {
                item {
                    Text(
                        model.note,
                        color = colors.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

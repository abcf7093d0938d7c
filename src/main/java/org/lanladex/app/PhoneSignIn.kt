/*
 * Draws a phone sign-in screen with a username and password form laid over a cropped illustration,
 * switching between a stacked portrait layout and a side-by-side landscape layout based on the
 * available size. PhoneSignIn reads busy, note and session flags from LanladexModel on each
 * recomposition and calls back into it to log in, start the G sign-in flow or restore a session.
 * The G button appears only after the model has produced a sign-in URL, fetched once per model
 * instance. While the model is busy, the fields become read-only and every action is disabled.
 */
package org.lanladex.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.IOException

/**
 * Fills the caller's Box with the illustration plus a gradient scrim fading into the background
 * colour. In portrait the image covers the whole box and fades to solid at the bottom. In
 * landscape it occupies the right 64% and the scrim is solid on the left.
 */
@Composable
fun BoxScope.PhoneScene(portrait: Boolean = false) {
  val surface = MaterialTheme.colorScheme.background
  val fade =
    if (portrait) {
      // This gradient is light at the top, clear around the middle and fully opaque at the bottom,
      // so the image blends into the form below it.
      Brush.verticalGradient(
        0.00f to surface.copy(alpha = 0.15f),
        0.48f to Color.Transparent,
        1.00f to surface,
      )
    } else {
      // This gradient is opaque at the left edge and 92% opaque at 42% of the width, which keeps
      // the landscape form on the left readable over the image.
      Brush.horizontalGradient(
        0.00f to surface,
        0.42f to surface.copy(alpha = 0.92f),
        1.00f to surface.copy(alpha = 0.15f),
      )
    }
  val illustration =
    if (portrait) {
      Modifier.matchParentSize()
    } else {
      Modifier
        .align(Alignment.CenterEnd)
        .fillMaxHeight()
        .fillMaxWidth(0.64f)
    }

  AsyncImage(
    model = "file:///android_asset/vokko-night.webp",
    contentDescription = null,
    modifier = illustration,
    contentScale = ContentScale.Crop,
  )
  // The scrim is drawn after the image, so it always sits on top.
  Box(Modifier.matchParentSize().background(fade))
}

@Composable
fun PhoneSignIn(model: LanladexModel) {
  // The login uses rememberSaveable, so it survives activity recreation. The password and toggles
  // use plain remember and reset when the activity is recreated.
  var login by rememberSaveable { mutableStateOf("") }
  var password by remember { mutableStateOf("") }
  var showPassword by remember { mutableStateOf(false) }
  var showRegisterInfo by remember { mutableStateOf(false) }
  val focus = LocalFocusManager.current
  val keyboardController = LocalSoftwareKeyboardController.current
  val context = LocalContext.current
  val colors = MaterialTheme.colorScheme
  val busy = model.authBusy
  // Recomputed on every recomposition, so a blank field or a busy model disables both the button
  // and the keyboard Done action.
  val canSubmit = login.isNotBlank() && password.isNotBlank() && !busy
  var googleUrl by remember { mutableStateOf<Uri?>(null) }

  // Shared by the button and the keyboard Done action. It re-checks canSubmit because Done fires
  // even when the button is disabled. The password is cleared and re-masked as soon as model.login
  // returns, whatever the outcome.
  fun submit() {
    if (!canSubmit) return
    keyboardController?.hide()
    focus.clearFocus(force = true)
    model.login(login, password)
    password = ""
    showPassword = false
  }

  // Keyed on the model, so the URL is fetched once per model instance. An IOException leaves it
  // null, which hides the G button. Other exceptions are not caught here.
  LaunchedEffect(model) {
    googleUrl = try {
      model.googleSignInUrl()
    } catch (error: IOException) {
      null
    }
  }

  BoxWithConstraints(Modifier.fillMaxSize().background(colors.background)) {
    // The landscape layout needs both a wider-than-tall window and at least 600dp of width. For
    // example, 800x400dp is landscape, while 560x320dp stays in the stacked layout.
    val landscape = maxWidth > maxHeight && maxWidth >= 600.dp
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // The illustration takes 47% of the height, capped at 450dp. An 800dp-tall window gives 376dp,
    // while a 1000dp-tall window would give 470dp and is capped at 450dp.
    val illustrationHeight = minOf(maxHeight * 0.47f, 450.dp)

    Box(
      modifier =
        if (landscape) {
          Modifier.fillMaxSize()
        } else {
          Modifier.fillMaxWidth().height(illustrationHeight)
        },
      contentAlignment = Alignment.TopStart,
    ) {
      PhoneScene(!landscape)
      // While the keyboard is open in portrait, the illustration is dimmed to 88% background so
      // the form, which slides up over it, stays legible.
      if (keyboardVisible && !landscape) {
        Box(Modifier.matchParentSize().background(colors.background.copy(alpha = 0.88f)))
      }
    }

    // The modifier order matters here. System-bar and keyboard insets are applied before
    // scrolling, so the form can scroll above the keyboard, and the content padding goes inside
    // the scroll area.
    Column(
      modifier =
        Modifier
          .fillMaxSize()
          .safeDrawingPadding()
          .imePadding()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = if (landscape) 40.dp else 24.dp, vertical = 16.dp),
      verticalArrangement = if (landscape) Arrangement.Center else Arrangement.Top,
      horizontalAlignment = if (landscape) Alignment.Start else Alignment.CenterHorizontally,
    ) {
      val contentWidth = if (landscape) 0.55f else 1f

  // Takes 55% of the width in landscape (the full width otherwise), left-aligned and capped at
  // 410dp. For example, an 820dp-wide area gives 451dp, which is then capped at 410dp.
  Column(
    Modifier
      .fillMaxWidth(contentWidth)
      .wrapContentWidth(Alignment.Start)
      .widthIn(max = 410.dp)
      .fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Brand(width = 164.dp)
    if (!landscape && !keyboardVisible) {
      // Pushes the title below the illustration by its height minus 134dp, clamped at zero. A
      // 376dp illustration gives a 242dp gap. The gap is dropped while the keyboard is open so the
      // fields stay in view.
      Spacer(Modifier.height(maxOf(illustrationHeight - 134.dp, 0.dp)))
    }
    Text(
      "Вход в Cinemo",
      modifier = Modifier.semantics { heading() },
      color = colors.onBackground,
      fontSize = 34.sp,
      lineHeight = 38.sp,
      letterSpacing = (-1).sp,
      fontWeight = FontWeight.ExtraBold,
    )
    val fieldColors = OutlinedTextFieldDefaults.colors(
      focusedContainerColor = colors.surface,
      unfocusedContainerColor = colors.surface,
      unfocusedBorderColor = colors.outlineVariant,
    )
    // Both fields are tagged with autofill content types and go read-only while busy. Next on the
    // keyboard moves focus down to the password field.
    OutlinedTextField(
      value = login,
      onValueChange = { login = it },
      modifier = Modifier
        .fillMaxWidth()
        .semantics { contentType = ContentType.Username },
      readOnly = busy,
      singleLine = true,
      shape = MaterialTheme.shapes.medium,
      colors = fieldColors,
      label = { Text("Логин") },
      leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
      keyboardOptions = KeyboardOptions(
        autoCorrectEnabled = false,
        imeAction = ImeAction.Next,
      ),
      keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
    )
    OutlinedTextField(
      value = password,
      onValueChange = { password = it },
      modifier = Modifier
        .fillMaxWidth()
        .semantics { contentType = ContentType.Password },
      readOnly = busy,
      singleLine = true,
      shape = MaterialTheme.shapes.medium,
      colors = fieldColors,
      label = { Text("Пароль") },
      leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
      visualTransformation =
        if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Password,
        imeAction = ImeAction.Done,
      ),
      keyboardActions = KeyboardActions(onDone = { submit() }),
      trailingIcon = {
        IconButton(onClick = { showPassword = !showPassword }) {
          Icon(
            if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (showPassword) "Скрыть пароль" else "Показать пароль",
          )
        }
      },
    )
    // Announced politely by screen readers whenever the model's note changes, and shown only when
    // the note is non-blank.
    if (model.note.isNotBlank()) {
      Text(
        model.note,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = colors.error,
        style = MaterialTheme.typography.bodyMedium,
      )
    }
    val buttonShape = MaterialTheme.shapes.medium
    val square = CornerSize(0.dp)
    // The delegated state is copied into a local val so the null checks below can smart-cast it to
    // a non-null Uri.
    val googleUri = googleUrl
    // IntrinsicSize.Min, together with fillMaxHeight on each button, keeps both buttons the same
    // height. The sign-in button is at least 56dp tall.
    Row(
      Modifier
        .fillMaxWidth()
        .height(IntrinsicSize.Min),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      Button(
        onClick = { submit() },
        modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = 56.dp),
        enabled = canSubmit,
        // The shared edge is squared when the Google button sits next to it.
        shape = if (googleUri == null) buttonShape else buttonShape.copy(topEnd = square, bottomEnd = square),
        colors = ButtonDefaults.buttonColors(
          disabledContainerColor = colors.primaryContainer,
          disabledContentColor = colors.onPrimaryContainer,
        ),
      ) { Text(if (busy) "Входим…" else "Войти", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
      if (googleUri != null) {
        // Hides the keyboard, then passes the URL to the model with a callback that opens it in a
        // browser.
        Button(
          onClick = {
            keyboardController?.hide()
            focus.clearFocus(force = true)
            model.startGoogleSignIn(googleUri) { url ->
              try {
                context.startActivity(Intent(Intent.ACTION_VIEW, url))
              } catch (_: ActivityNotFoundException) {
                // With no activity able to open the URL, the failure reaches startGoogleSignIn as
                // an IOException with a message the user can read.
                throw IOException("Не удалось открыть браузер для входа через Google.")
              }
            }
          },
          modifier = Modifier.width(56.dp).fillMaxHeight(),
          enabled = !busy,
          shape = buttonShape.copy(topStart = square, bottomStart = square),
          border = BorderStroke(1.dp, Color(0xFF747775)),
          contentPadding = PaddingValues(0.dp),
          colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF1F1F1F)),
        ) { Text("G") }
      }
    }
    if (showRegisterInfo) {
      Text(
        "Регистрация на сайте cinemo.example",
        color = colors.onSurfaceVariant,
      )
    } else {
      // Tries to open the sign-up page. If no app can handle it, the button is replaced by plain
      // text for as long as this screen stays composed.
      TextButton(
        onClick = {
          try {
            context.startActivity(
              Intent(Intent.ACTION_VIEW, Uri.parse("https://cinemo.example/login?signup=1")),
            )
          } catch (_: ActivityNotFoundException) {
            showRegisterInfo = true
          }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
      ) { Text("Регистрация") }
    }
    // Shown only while the model reports that a session can be restored, and disabled while busy
    // like the other actions.
    if (model.canRestoreSession) {
      TextButton(
        onClick = { model.restoreSession() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
      ) { Text("Восстановить сессию") }
    }
  }
    }
  }
}

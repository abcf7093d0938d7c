/*
 * Shows the app update screen and drives the download-and-install flow around an
 * UpdateCoordinator, whose busy, prepared, status, failed and progress values are read here and
 * re-rendered as they change. The main button either forces an update check or starts a download
 * and marks that the package should be installed when it finishes. Installing goes through
 * install, which asks for the install-packages permission first if needed, then launchInstaller,
 * which hands the prepared file's intent to the system installer. Results from the permission
 * screen and the installer come back through activity-result launchers, which report cancellations
 * back to the coordinator.
 */
package org.lanladex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun UpdatePage(
    updates: UpdateCoordinator,
    focus: FocusRequester?,
) {
    val context = LocalContext.current
    val progress by updates.progress.collectAsState()
    // Saveable so a pending install request set by the button survives recreation of the screen;
    // it is only ever set to true in the button's click handler.
    val installAfterDownload = rememberSaveable { mutableStateOf(false) }
    // Tracks whether the main button has focus; it selects both its paint and its content color.
    val downloadFocused = remember { mutableStateOf(false) }
    val release = updates.release
    // Any result other than RESULT_OK, including a user backing out, is reported to the
    // coordinator as a cancelled installation.
    val installerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) updates.installationCancelled("Установка отменена или не завершилась.")
    }
    // The result code from the settings screen is ignored; the permission is checked again
    // instead, and the install resumes with whatever file is prepared at that moment.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (updates.installer.canInstall()) updates.prepared?.let { launchInstaller(updates, installerLauncher, it) }
        else updates.installationCancelled("Разрешите установку обновлений в настройках Android.")
    }
    // Notifications are initialized only once the runtime permission is granted; a refusal changes
    // nothing.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) UpdateNotifications.initialize(context)
    }
    // Installs the downloaded package once a download started from this page has finished.
    LaunchedEffect(updates.busy, updates.prepared) {
        // The effect runs again whenever busy or prepared changes, but it acts only once the flag
        // is set and the coordinator is idle. Clearing the flag first means a later change to
        // prepared cannot start a second install.
        if (installAfterDownload.value && !updates.busy) {
            installAfterDownload.value = false
            updates.prepared?.let { install(updates, permissionLauncher, installerLauncher, it) }
        }
    }

    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .widthIn(max = 610.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(top = 10.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Обновление Vokko", fontWeight = FontWeight.SemiBold, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineSmall)
        Surface(shape = RoundedCornerShape(16.dp), color = colors.surface, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(modifier = Modifier.size(44.dp).background(colors.secondaryContainer, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.SystemUpdate, null, tint = colors.onSecondaryContainer)
                    }
                    // The size line rounds by adding half a mebibyte before dividing: 1,572,864
                    // bytes becomes 2,097,152 and gives 2, while 1,500,000 bytes becomes 2,024,288
                    // and gives 1.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // With no release known, the card shows the installed version instead of
                        // an offered one.
                        Text(if (release == null) "Версия 1.7.71" else "Доступна версия ${release.version}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                        // Download size rounded to the nearest megabyte.
                        Text(if (release == null) "Установленная версия" else "Текущая версия · 1.7.71  •  ${(release.size + 524_288L) / 1_048_576L} МБ", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // The notes section is omitted when the notes are blank, and the notes are trimmed
                // before display.
                if (release != null && release.notes.isNotBlank()) {
                    HorizontalDivider(color = colors.outlineVariant)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Что нового", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                        Text(release.notes.trim(), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // The polite live region lets accessibility services announce each new status, and
                // failures are drawn in the error color.
                if (updates.status.isNotBlank()) Text(updates.status, color = if (updates.failed) colors.error else colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                // Progress is a percentage; 45 is shown as a 0.45 bar fill next to the text 45%.
                progress?.let { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { LinearProgressIndicator(progress = { it / 100f }, modifier = Modifier.weight(1f)); Text("$it%", style = MaterialTheme.typography.labelMedium) } }
                // Clicks do nothing while the coordinator is busy. When a focus requester is
                // supplied the button stays enabled so it remains focusable, takes a minimum width
                // instead of full width, and relies on focusPaint for its background over a
                // transparent container. The label prefers the retry text after a failure over the
                // check and update texts.
                Button(
                    onClick = {
                        if (!updates.busy) {
                            // The flag is set before the download starts so that the effect above
                            // sees it when busy turns false.
                            if (release == null) updates.check(force = true)
                            else { installAfterDownload.value = true; updates.download() }
                        }
                    },
                    enabled = !updates.busy || focus != null,
                    modifier = (if (focus == null) Modifier.fillMaxWidth() else Modifier.widthIn(min = 184.dp).focusRequester(focus))
                        .heightIn(min = 48.dp)
                        .onFocusChanged { downloadFocused.value = it.isFocused }
                        .then(Modifier.focusPaint(downloadFocused.value, 48.dp,
                            colors.primary,
                            colors.primaryContainer,
                            colors.primary)),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = if (downloadFocused.value) colors.onPrimary else colors.onPrimaryContainer),
                ) { Text(when { updates.failed -> "Повторить"; release == null -> "Проверить обновления"; else -> "Обновить" }) }
            }
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so the request button
        // appears only there, and only while notifications are available and the permission is not
        // yet granted.
        if (Build.VERSION.SDK_INT >= 33 && UpdateNotifications.available(context) && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            TextButton(onClick = { notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("Разрешить уведомления") }
        }
    }
}

private fun install(
    coordinator: UpdateCoordinator,
    permissionLauncher: ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    installerLauncher: ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    path: File,
) {
    // When installing is already allowed the installer opens directly; otherwise the permission
    // screen opens and its callback resumes the install.
    if (coordinator.installer.canInstall()) {
        launchInstaller(coordinator, installerLauncher, path)
    } else {
        try {
            // A failure to launch the permission intent, for example when no activity handles it,
            // is reported as a cancelled installation rather than thrown.
            permissionLauncher.launch(coordinator.installer.permissionIntent())
        } catch (_: Exception) {
            coordinator.installationCancelled("Не удалось открыть разрешения Android.")
        }
    }
}

private fun launchInstaller(
    coordinator: UpdateCoordinator,
    installerLauncher: ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    path: File,
) {
    // The start is reported before launching, so a launch that throws is followed at once by a
    // cancellation that resets the coordinator's state.
    coordinator.installationStarted()
    try {
        // The installer's outcome arrives later in the callback of installerLauncher, which
        // reports any result other than RESULT_OK.
        installerLauncher.launch(coordinator.installer.installer(path))
    } catch (_: Exception) {
        coordinator.installationCancelled("Системный установщик недоступен.")
    }
}

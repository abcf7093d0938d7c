/*
 * Draws one row of a lazy file list as a full-width Action. The row shows the file's last path
 * segment and a play icon and is never marked selected. Its click handler is a remembered
 * ChooseFileAction. The caller's changed bits plus fresh checks of scope and index decide whether
 * the row can be skipped, and the replace group and trace event are closed in the same order they
 * open.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

class FileItemContent(
    private val items: List<Any?>,
    private val model: LanladexModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 0x6) == 0) {
            val scopeBits = if (composer.changed(scope)) 4 else 2
            dirty = dirty or scopeBits
        }
        if ((changed and 0x30) == 0) {
            val indexBits = if (composer.changed(index)) 32 else 16
            dirty = dirty or indexBits
        }
        // The row is skipped only when the masked flags read 0x92 and bit 1 does not force it; the
        // 2 and 16 added above cover only scope and index.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Every item must be a VideoFile, or this cast throws.
            val file = items[index] as VideoFile
            composer.startReplaceGroup(-1943198161)
            sourceInformation(
                composer,
                "CN(file)*1394@77078L26,1394@76985L119:MainActivity.kt#ql3fs2"
            )
            // Only the part after the last slash is shown, so "s1/e02.mkv" gives "e02.mkv"; a name
            // without a slash stays whole.
            val title = file.name.substringAfterLast('/')
            val icon = Icons.Default.PlayCircle
            val modifier = Modifier.fillMaxWidth()
            sourceInformationMarkerStart(composer, -339775593, "CC(remember):MainActivity.kt#9igjgp")
            val inputsChanged = composer.changedInstance(model) or composer.changed(file)
            var rememberedValue = composer.rememberedValue()
            // The handler is rebuilt only when the model instance or the file changes, which keeps
            // the click callback stable across recompositions.
            if (inputsChanged || rememberedValue == Composer.Companion.Empty) {
                rememberedValue = ChooseFileAction(model, file)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val action = rememberedValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            Action(title, icon, modifier, false, null, action, composer, 0x180, 0x18)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

/*
 * Draws one row of a lazy season list. The entry at the index becomes a title and a selected flag,
 * and Action draws the row with a remembered SeasonClick for that entry as its click
 * handler. The caller's changed bits are merged with fresh checks of scope and index to decide
 * whether the row can be skipped. The replace group and the trace event are each opened and closed
 * in matching pairs.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class SeasonItemContent(
    private val items: List<Int>,
    private val season: Int,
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
        // Bits 0x6 describe scope; when the caller left them zero, the composer is asked, and
        // dirty gets 4 if scope changed or 2 if it did not.
        if ((changed and 0x6) == 0) {
            val scopeBits = if (composer.changed(scope)) 4 else 2
            dirty = dirty or scopeBits
        }
        if ((changed and 0x30) == 0) {
            val indexBits = if (composer.changed(index)) 32 else 16
            dirty = dirty or indexBits
        }
        // With changed 0, an unchanged scope and index give dirty 0x12, which masked by 0x93 is
        // still not 0x92, so the body runs; skipping also needs the 0x80 bit.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val number = items[index]
            composer.startReplaceGroup(-2334024)
            sourceInformation(
                composer,
                "CN(number)*1323@72838L24,1323@72743L119:MainActivity.kt#ql3fs2"
            )
            // Entry 0 gets its own label; any other entry n becomes "Сезон n", so 3 gives "Сезон
            // 3".
            val title = if (number == 0) "Спецвыпуски" else "Сезон $number"
            val selected = season == number
            sourceInformationMarkerStart(composer, -1939734996, "CC(remember):MainActivity.kt#9igjgp")
            val inputsChanged = composer.changedInstance(model) or composer.changed(number)
            var rememberedValue = composer.rememberedValue()
            // A new handler is built only when the model instance or the entry changed, or nothing
            // is stored yet; otherwise the stored object is reused.
            if (inputsChanged || rememberedValue == Composer.Companion.Empty) {
                rememberedValue = SeasonClick(model, number)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val action = rememberedValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            Action(title, null, null, selected, null, action, composer, 48, 0x14)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

/*
 * Draws one row of a release list: it joins the release's providers, resolution, seeds, peers and
 * audio language into one label, checks the row when its id equals the model's current variant id,
 * and sends clicks to a PanelVariantAction.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class ReleaseItem(
    private val items: List<Release>,
    private val model: LanladexModel,
    private val close: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val release =
            items[index]
        val selected =
            release.id == model.currentVariantId
        // Russian is tested before English, so a release listing both "eng" and "rus" gets the
        // Russian label; codes matching neither are shown joined by commas.
        val audio =
            if ("rus" in release.audioLanguages) {
                "Русская"
            } else if ("eng" in release.audioLanguages) {
                "Английская"
            } else if (release.audioLanguages.isEmpty()) {
                "Язык не указан"
            } else {
                release.audioLanguages.joinToString(", ")
            }
        // The locator provider goes first and repeats are dropped: locatorProvider "A" with
        // providers ["A", "B"] gives "A / B".
        val source =
            listOfNotNull(
                release.locatorProvider
            ).plus(
                release.providers
            ).distinct().joinToString(
                " / "
            )
        // Null parts are skipped: source "A / B", height 1080, seeds 5 and no peers give "A / B ·
        // 1080p · Сиды 5 · " followed by the audio label.
        val label =
            listOfNotNull(
                source,
                release.height?.let { "${it}p" },
                release.seeds?.let { "Сиды $it" },
                release.peers?.let { "Пиры $it" },
                audio
            ).joinToString(
                " · "
            )
        Action(
            // The release title is shown only when neither lift nor lampac is set
            label =
                if (release.lift != null || release.lampac != null) {
                    label
                } else {
                    "$label\n${release.title}"
                },
            icon =
                if (selected) {
                    Icons.Default.Check
                } else {
                    null
                },
            modifier =
                Modifier.fillMaxWidth(),
            selected =
                selected,
            onClick =
                remember(close, model, release) {
                    // Remembered per close, model and release, so recomposition reuses the same
                    // handler until one of them changes.
                    PanelVariantAction(
                        close = close,
                        model = model,
                        release = release
                    )
                }
        )
    }
}

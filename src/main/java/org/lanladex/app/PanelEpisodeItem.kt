/*
 * Draws one episode card in a lazy grid. It finds the episode's first matching history row, marks
 * it as now playing if the model's current media matches, gives the focus requester only to the
 * episode at currentIndex, and on click plays the episode and then closes.
 */
package org.lanladex.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
private fun PanelEpisodeItem(
	scope: LazyGridItemScope,
	index: Int,
	items: List<Media>,
	model: LanladexModel,
	episodes: List<Media>,
	currentIndex: Int,
	currentFocus: FocusRequester,
	close: () -> Unit,
) {
	val media = items[index]

	EpisodeCard(
		episode = media,
		history = model.historyRows.firstOrNull {
			it.media.matches(media)
		},
		nowPlaying = model.nowPlaying?.matches(media) == true,
		modifier = if (media.id == episodes.getOrNull(currentIndex)?.id) {
			Modifier.focusRequester(currentFocus)
		} else {
			Modifier
		},
		onClick = remember(model, media, close) {
			PanelEpisodeAction(
				model = model,
				episode = media,
				close = close,
			)
		},
	)
}

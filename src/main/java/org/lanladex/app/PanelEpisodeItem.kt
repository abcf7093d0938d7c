/*
 * Draws one card of the player's episode grid. It finds the episode's first matching history row,
 * marks it as now playing if the model's current media matches, gives the focus requester only to the
 * episode at startIndex, and on click plays the episode and then closes.
 */
package org.lanladex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
internal fun PanelOptionsEpisodeItem(
	media: Media,
	model: LanladexModel,
	episodes: List<Media>,
	startIndex: Int,
	firstFocus: FocusRequester,
	close: () -> Unit,
) {
	EpisodeCard(
		media = media,
		history = model.historyRows.firstOrNull {
			it.media.matches(media)
		},
		current = model.nowPlaying?.matches(media) == true,
		modifier = if (media.id == episodes.getOrNull(startIndex)?.id) {
			Modifier.focusRequester(firstFocus)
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

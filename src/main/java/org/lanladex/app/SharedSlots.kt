/*
 * Keeps fixed pieces of screen content, icons and Russian labels, as top-level composable lambdas
 * that other composables pass into slot parameters such as button content, app bar icons and list
 * items. Each lambda is created once, when these values are initialised, so every recomposition
 * passes the same instance to its slot and Compose can treat that argument as unchanged. None of
 * the lambdas reads state or takes arguments; the output depends only on the current MaterialTheme
 * where a style or color comes from it. The receiver type of each value decides which kind of slot
 * it fits.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Search as OutlinedSearch
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, which lay out their
 * children in a Row, so a value of this type fits only where such a scope is offered.
 */
internal val backToLoginButtonText: @Composable RowScope.() -> Unit = {
    Text("Назад ко входу")
}

/**
 * The null contentDescription marks the icon as decorative, so accessibility services skip it; use
 * it only next to text that already states its meaning.
 */
internal val systemUpdateIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.SystemUpdate,
        contentDescription = null,
    )
}

/**
 * The description string is what screen readers announce, since the icon itself carries no text.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "Назад",
    )
}

internal val menuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Menu,
        contentDescription = "Открыть боковое меню",
    )
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.OutlinedSearch,
        contentDescription = "Поиск",
    )
}

internal val settingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Settings,
        contentDescription = "Настройки",
    )
}

internal val fromStartButtonText: @Composable RowScope.() -> Unit = {
    Text("С начала")
}

internal val samePositionButtonText: @Composable RowScope.() -> Unit = {
    Text("С той же позиции")
}

internal val otherEditionText: @Composable () -> Unit = {
    Text("Другой монтаж")
}

/**
 * Differs from searchIcon in both the filled glyph and the missing description, so it suits places
 * where nearby text already names the action.
 */
internal val filledSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null,
    )
}

/**
 * Shares the Close glyph with resetGenreIcon; only the announced description tells the two apart.
 */
internal val clearQueryIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Очистить запрос",
    )
}

internal val filtersIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Tune,
        contentDescription = "Фильтры",
    )
}

internal val allText: @Composable () -> Unit = {
    Text("Все")
}

internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}

internal val filterText: @Composable () -> Unit = {
    Text("Фильтр")
}

/**
 * The LazyItemScope receiver lets this be passed as the content of a lazy list item, where it acts
 * as a section heading styled from the theme.
 */
internal val categoryLabel: @Composable LazyItemScope.() -> Unit = {
    Text("Категория", style = MaterialTheme.typography.titleSmall)
}

internal val allCategoriesText: @Composable () -> Unit = {
    Text("Все категории")
}

/**
 * Same shape as categoryLabel, so both headings change together if the theme's titleSmall style
 * changes.
 */
internal val genreLabel: @Composable LazyItemScope.() -> Unit = {
    Text("Жанр", style = MaterialTheme.typography.titleSmall)
}

internal val resetGenreIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Сбросить жанр",
    )
}

internal val retryCategoryLoadButtonText: @Composable RowScope.() -> Unit = {
    Text("Повторить загрузку категории")
}

/**
 * The weight set here overrides whatever weight the theme's titleMedium style carries.
 */
internal val popularText: @Composable () -> Unit = {
    Text(
        text = "Популярное",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Wraps ReportLoading so it can be passed where a lambda slot is expected, keeping one shared
 * instance.
 */
internal val reportLoading: @Composable () -> Unit = {
    ReportLoading()
}

internal val retryLoadButtonText: @Composable RowScope.() -> Unit = {
    Text("Повторить загрузку")
}

internal val showMoreButtonText: @Composable RowScope.() -> Unit = {
    Text("Показать ещё")
}

internal val advancedSearchButtonText: @Composable RowScope.() -> Unit = {
    Text("Расширенный поиск")
}

/**
 * The color comes from the theme's onSurfaceVariant, so it follows light and dark schemes without
 * extra code.
 */
internal val noResultsInCategoryText: @Composable () -> Unit = {
    Text(
        text = "В этой категории результатов нет.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val releasesText: @Composable () -> Unit = {
    Text(
        text = "Раздачи",
        style = MaterialTheme.typography.titleLarge,
    )
}

internal val moviesAndSeriesText: @Composable () -> Unit = {
    Text(
        text = "Фильмы и сериалы",
        style = MaterialTheme.typography.titleLarge,
    )
}

/**
 * Center alignment only shows when the label wraps or the Text is wider than its content.
 */
internal val trailerButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Трейлер",
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelLarge,
    )
}

internal val episodesText: @Composable () -> Unit = {
    Text(
        text = "Эпизоды",
        style = MaterialTheme.typography.titleLarge,
    )
}

internal val noAppForLinkText: @Composable () -> Unit = {
    Text("На устройстве нет приложения для открытия ссылки.")
}

/**
 * cancelButtonText, cancelDialogButtonText and cancelSheetButtonText show identical text but are
 * separate values, so one can be changed without affecting the others.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val retryPlaylistCheckButtonText: @Composable RowScope.() -> Unit = {
    Text("Повторить проверку плейлистов")
}

internal val playlistNameText: @Composable () -> Unit = {
    Text("Название плейлиста")
}

internal val createPlaylistIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.PlaylistAdd,
        contentDescription = "Создать плейлист",
    )
}

/**
 * Same label as retryLoadButtonText, kept as a separate value for the same reason.
 */
internal val retryLoadDialogButtonText: @Composable RowScope.() -> Unit = {
    Text("Повторить загрузку")
}

internal val removeButtonText: @Composable RowScope.() -> Unit = {
    Text("Убрать")
}

internal val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val cancelSheetButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

/*
 * Keeps the filter sheet's two button labels as shared composable lambdas, created once and
 * reused.
 */
package org.lanladex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button contents of the catalog filter sheet.
internal object CatalogFilterSheetSlots {
  /**
   * Reset button label, in the default text style.
   */
  internal val resetButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Сбросить")
  }

  /**
   * Apply button label, drawn in the theme's titleSmall style rather than the default.
   */
  internal val applyButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Применить", style = MaterialTheme.typography.titleSmall)
  }
}

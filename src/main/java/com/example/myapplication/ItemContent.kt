/*
 * Adapts a list of ids into lazy-list item content. Each index is looked up in items and rendered
 * as a HistoryItem.
 */
package com.example.myapplication

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ItemContent(
  private val items: List<Long>,
  private val viewModel: InspectorViewModel,
  private val onNavigateToDetail: (Long) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    HistoryItem(items.get(index), viewModel, onNavigateToDetail)
  }
}

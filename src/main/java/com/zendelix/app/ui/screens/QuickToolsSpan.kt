/*
 * Adapts a per-item span lambda to the index-based form. It calls the lambda with the given span
 * scope as receiver and items[index] as its item.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class QuickToolsSpan(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(
      scope: LazyGridItemSpanScope,
      index: Int,
  ): GridItemSpan = span(scope, items[index])
}

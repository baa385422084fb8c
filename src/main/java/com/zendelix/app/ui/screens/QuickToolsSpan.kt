package com.zendelix.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class QuickToolsSpan(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(
      p1: LazyGridItemSpanScope,
      p2: Int,
  ): GridItemSpan = span(p1, items[p2])
}

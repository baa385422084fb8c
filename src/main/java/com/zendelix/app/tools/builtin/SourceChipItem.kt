/*
 * Draws one filter chip for a music source in a lazy list, marks it selected when its source
 * matches the UI state's selected source, and routes clicks through a remembered action that tells
 * the view model to select that source.
 */
package com.zendelix.app.tools.builtin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zendelix.app.domain.MusicSource
import com.zendelix.app.ui.MusicUiState
import com.zendelix.app.ui.MusicViewModel

@Composable
fun LazyItemScope.SourceChipItem(
    items: List<MusicSource>,
    index: Int,
    vm: MusicViewModel,
    state: State<MusicUiState>,
) {
    val s = items[index]
    FilterChip(
        selected = state.value.selectedSource == s.source,
        onClick = remember(vm, s) { SourceSelectAction(vm, s) },
        label = { SourceChipLabel(s) },
    )
}

/** Chip click: selects this source in the view model. */
class SourceSelectAction(private val vm: MusicViewModel, private val source: MusicSource) : () -> Unit {
    override fun invoke() = vm.selectSource(source.source)
}

@Composable
fun SourceChipLabel(source: MusicSource) {
    Text(source.name)
}

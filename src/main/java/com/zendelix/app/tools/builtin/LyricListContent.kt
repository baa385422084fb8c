/*
 * Shows the lyric lines from the UI state in a fixed-height scrolling column, centring each line
 * and highlighting the one whose index equals the shared current-lyric counter. The caller owns
 * the list state, so it can scroll the column, and it owns the counter that drives the highlight.
 */
package com.zendelix.app.tools.builtin

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zendelix.app.ui.MusicUiState

@Composable
internal fun LyricListContent(
    lyricListState: LazyListState,
    state: State<MusicUiState>,
    currentLyricIndex: MutableIntState,
) {
    // With 104 dp of padding above and below, only 32 dp of the 240 dp height lies between the
    // paddings, so the first and last lines can scroll to sit near the middle.
    LazyColumn(
        state = lyricListState,
        modifier =
            Modifier
                .fillMaxWidth()
                .height(240.dp)
                .padding(horizontal = 12.dp),
        contentPadding = PaddingValues(vertical = 104.dp),
    ) {
        itemsIndexed(
            state.value.lyricLines,
            key = { idx, _ -> idx },
        ) { idx, line ->
            val active = idx == currentLyricIndex.intValue
            Text(
                text = line.text.ifBlank { "♪" },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                style =
                    if (active) {
                        MaterialTheme.typography.titleSmall
                    } else {
                        MaterialTheme.typography.bodyMedium
                    },
                color =
                    if (active) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/*
 * Immutable snapshot of the paged records list, with the last page fetched and any error text.
 */
package com.zendelix.app.ui

import com.zendelix.app.domain.ParseRecord

data class RecordsUiState(
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val items: List<ParseRecord> = emptyList(),
    val hasMore: Boolean = false,
    val page: Int = 1,
    val error: String? = null,
)

/*
 * Holds one page of parse records, its page number and a more-pages flag.
 */
package com.zendelix.app.data.repository

import com.zendelix.app.domain.ParseRecord

data class ParseRecordsPage(
    val items: List<ParseRecord>,
    val hasMore: Boolean,
    val page: Int,
)

/*
 * Holds an optional parse result with its source and queue details and a message.
 */
package com.zendelix.app.ui

import com.zendelix.app.domain.ParseData

data class ParseResultState(
    val data: ParseData? = null,
    val provider: String? = null,
    val recordId: Int? = null,
    val queueId: String? = null,
    val sourceUrl: String? = null,
    val message: String? = null,
)

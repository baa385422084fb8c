/*
 * Holds parsed data with an optional record id and provider.
 */
package com.zendelix.app.data.repository

import com.zendelix.app.domain.ParseData

data class ParseOutcome(val data: ParseData, val recordId: Int?, val provider: String?)

/*
 * Immutable pairing of a source key with its name, compared by both values.
 */
package com.zendelix.app.domain

data class MusicSource(
    val source: String,
    val name: String
)

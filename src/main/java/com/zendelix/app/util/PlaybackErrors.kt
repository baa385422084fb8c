/*
 * Classifies playback failures by the HTTP status found in the exception's cause chain, so callers
 * can tell when a playback address has stopped working.
 */
package com.zendelix.app.util

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

/** 若异常链中包含 HTTP 响应码，则返回首个 [HttpDataSource.InvalidResponseCodeException] 的状态码。 */
fun PlaybackException.httpStatusCode(): Int? {
    var current: Throwable? = this
    while (current != null) {
        if (current is HttpDataSource.InvalidResponseCodeException) {
            return current.responseCode
        }
        current = current.cause
    }
    return null
}

/** 403、404 与 5xx 视为播放地址已失效。 */
fun Int.isExpiredPlaybackCode(): Boolean =
    this == 403 || this == 404 || this in 500..599

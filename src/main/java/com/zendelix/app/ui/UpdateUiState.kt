/*
 * Holds update-check and download status, with derived flags that decide whether a release prompt
 * shows.
 */
package com.zendelix.app.ui

import com.zendelix.app.data.remote.dto.AppReleaseInfoDto

data class UpdateUiState(
    val checking: Boolean = false,
    val release: AppReleaseInfoDto? = null,
    val error: String? = null,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val downloaded: Boolean = false,
    val dismissed: Boolean = false,
) {
    val hasUpdate: Boolean get() = release != null
    val forced: Boolean get() = release?.force == true
    /**
     * Forced releases ignore dismissal: force true with dismissed true still shows the prompt.
     */
    val showPrompt: Boolean get() = release != null && (forced || !dismissed)
}

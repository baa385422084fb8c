/*
 * Holds home-screen state in two StateFlows fed by the config repository. loadSentence runs once
 * to fill the carousel and, unless the config turns it off, a random sentence. The refresh methods
 * update each flow on demand.
 */
package com.zendelix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendelix.app.data.remote.dto.CarouselItemDto
import com.zendelix.app.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 首页 ViewModel：
 *  - [sentence]：加载随机语录（配置中 home.sentenceEnabled 关闭时不加载）。
 *  - [carousel]：从配置的 home.carousel 字段读取。
 */
class HomeViewModel(private val container: AppContainer) : ViewModel() {

    private val _sentence = MutableStateFlow<String?>(null)
    val sentence: StateFlow<String?> = _sentence.asStateFlow()
    /**
     * Set before the coroutine starts, so repeat calls return at once and a failed load is never
     * retried.
     */
    private var loaded = false

    fun loadSentence() {
        if (loaded) return
        loaded = true
        viewModelScope.launch {
            val cfg = container.configRepository.load().getOrNull()
            // A failed config, or one without a home section, falls back to an empty list.
            _carousel.value = cfg?.home?.carousel ?: emptyList()
            val homeCfg = cfg?.home
            // A missing config or home section still loads a sentence; only sentenceEnabled set to
            // false skips it.
            if (homeCfg != null && !homeCfg.sentenceEnabled) return@launch
            container.configRepository.randomSentence().onSuccess {
                _sentence.value = it
            }
        }
    }

    private val _carousel = MutableStateFlow<List<CarouselItemDto>>(emptyList())
    val carousel: StateFlow<List<CarouselItemDto>> = _carousel.asStateFlow()

    /** 手动刷新一言：失败时静默保留旧值。 */
    fun refreshSentence() {
        viewModelScope.launch {
            container.configRepository.randomSentence().onSuccess { _sentence.value = it }
        }
    }

    fun refreshCarousel() {
        viewModelScope.launch {
            val cfg = container.configRepository.load().getOrNull()
            // Unlike the first load, a failed config keeps the current carousel instead of
            // emptying it.
            cfg?.home?.let { _carousel.value = it.carousel }
        }
    }
}

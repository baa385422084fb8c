package com.zendelix.app.ui.screens

// Player HUD overlay states

sealed interface PlayerHud {
    data class Brightness(val level: Float) : PlayerHud
    data class Volume(val level: Float) : PlayerHud
    /**
     * Both fields are in milliseconds.
     */
    data class Seek(val targetMs: Long, val deltaMs: Long) : PlayerHud
    data class Skip(val seconds: Int) : PlayerHud
}

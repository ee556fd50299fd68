/*
 * Effect disposal result whose dispose step performs no cleanup at all.
 */
package com.example.chessapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult

@Suppress("unused")
class ConnectionScreenUnusedEffect : DisposableEffectResult {
    override fun dispose() {}
}

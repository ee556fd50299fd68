/*
 * Effect disposal result whose dispose step releases nothing when composition ends.
 */
package com.example.chessapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class ConnectionScreenNoOpEffect : DisposableEffectResult {
    override fun dispose() {}
}

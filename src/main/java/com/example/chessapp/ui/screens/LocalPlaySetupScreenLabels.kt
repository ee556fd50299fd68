/*
 * Supplies the local setup screen's start button label as one stateless composable lambda.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Start-button label, drawn in titleMedium with fixed white like the larger game-screen labels.
 */
internal object LocalPlaySetupScreenLabels {
    /**
     * Reads start_game when it is composed, so the text follows the current locale.
     */
    internal val startGameButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.start_game),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

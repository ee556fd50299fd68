/*
 * Supplies RowScope lambdas used as button content on the connection screen. Each draws one white
 * localized Text, resolved at composition. No state is shared, and the lambdas can be used in any
 * order.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

internal val connectionPlayButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.players_play),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

/**
 * Renders exactly what connectionPlayButtonContent renders. The two are separate values, so
 * changing one leaves the other as it is.
 */
internal val connectionPlayButtonContentAlt: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.players_play),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

/**
 * Uses titleMedium, a larger style than the play labels' bodyMedium.
 */
internal val connectionWaitButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.create_game_wait),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }

/*
 * Shows a same-device game setup screen where the player picks a board orientation and a
 * time-control preset, then starts the game. Both choices live in local Compose state inside
 * LocalPlaySetupScreen. Chip taps overwrite that state, which triggers recomposition and
 * re-highlights the chips. The start button reads the current values and hands them to onStart.
 * ColorChip draws each orientation option as a pill whose colours follow its selected flag.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.components.AppIcon
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.SetupChip
import com.example.chessapp.ui.components.SetupChipRow
import com.example.chessapp.ui.components.SetupSectionLabel
import com.example.chessapp.ui.theme.ChessGreen
import com.example.chessapp.ui.theme.panelBorder

/**
 * Configure a local (same-device) game: the board orientation (white or black)
 * and a time control chosen from the presets. [onStart] receives both choices.
 */
@Composable
fun LocalPlaySetupScreen(
    onBack: () -> Unit,
    onStart: (TimeControl, PieceColor) -> Unit,
) {
    // Held with remember, so the choices survive recomposition but reset to white and NO_LIMIT
    // whenever the screen leaves composition.
    var playerColor by remember { mutableStateOf(PieceColor.WHITE) }
    var timeControl by remember { mutableStateOf(TimeControl.NO_LIMIT) }

    GlassScaffold(
        title = stringResource(R.string.vsplayer_same_device),
        onBack = onBack,
    ) {
        SetupSectionLabel(stringResource(R.string.local_play_board_orientation))
        // Each chip's selected flag compares against the same playerColor, so the two behave as an
        // exclusive pair: tapping one deselects the other.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            ColorChip(
                iconRes = R.drawable.ic_white_colour,
                text = stringResource(R.string.color_white),
                selected = playerColor == PieceColor.WHITE,
                onClick = { playerColor = PieceColor.WHITE },
            )
            ColorChip(
                iconRes = R.drawable.ic_black_colour,
                text = stringResource(R.string.color_black),
                selected = playerColor == PieceColor.BLACK,
                onClick = { playerColor = PieceColor.BLACK },
            )
        }

        SetupSectionLabel(stringResource(R.string.time_control_label))
        SetupChipRow {
            // A chip is highlighted only when its preset equals timeControl, which starts at
            // NO_LIMIT.
            TimeControl.presets.forEach { tc ->
                SetupChip(label = tc.label, selected = tc == timeControl, onClick = { timeControl = tc })
            }
        }

        // The lambda reads the state when tapped, so onStart gets the latest selections, time
        // control first and colour second.
        GlassButton(onClick = { onStart(timeControl, playerColor) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.local_play_start))
        }
    }
}

/** Pill-shaped chip with an icon and label; highlighted in chess green when [selected]. */
@Composable
private fun ColorChip(
    iconRes: Int,
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The Int argument is a corner percentage, so 50 gives fully rounded pill ends.
    val shape = RoundedCornerShape(50)
    val tint = if (selected) ChessGreen else Color.White
    // Clip comes before background and clickable so the fill and ripple follow the pill. Padding
    // comes after clickable, so the padded area is also tappable.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(tint.copy(alpha = if (selected) 0.35f else 0.1f))
            .border(1.dp, if (selected) ChessGreen else panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(iconRes, 16.dp)
        // The label stays white whether or not the chip is selected; only the background and
        // border change.
        Text(text, color = Color.White, style = MaterialTheme.typography.bodySmall)
    }
}

package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Shared label contents for game-screen buttons. Each lambda captures no state, so one instance
 * serves every call site and recomposition.
 */
internal object `ComposableSingletons$GameScreenKt` {
    /**
     * No style is given, so this text inherits the surrounding style. The white colour is fixed
     * and does not follow the theme.
     */
    internal val `lambda$_1194970582`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.resign),
            color = Color.White,
        )
    }

    internal val `lambda$1047717753`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.back_to_menu),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Renders the same string and style as the lambda further down. Editing one leaves the other
     * unchanged.
     */
    internal val `lambda$77891540`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.back_to_menu_short),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val `lambda$1186691688`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.rematch_accept),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val `lambda$1040006438`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.rematch_decline),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Like the resign label, this keeps the inherited style rather than titleMedium.
     */
    internal val `lambda$1643866844`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.chat_button),
            color = Color.White,
        )
    }

    internal val `lambda$1524884098`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accept),
            color = Color.White,
        )
    }

    internal val `lambda$1640067844`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.decline),
            color = Color.White,
        )
    }

    internal val `lambda$_456142044`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.play_again),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val `lambda$_2124397391`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.rematch_offer),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Same text and style as the earlier short back-to-menu label, held as a separate instance.
     */
    internal val `lambda$1685362827`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.back_to_menu_short),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

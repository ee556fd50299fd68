/*
 * Holds the game screen's button labels as composable lambdas in fixed white, each reading its
 * text from a string resource when it is composed. The labels fall into two styles. The longer
 * menu and rematch prompts use titleMedium. Resign, chat, accept and decline keep whatever text
 * style the surrounding button supplies.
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
 * Shared label contents for game-screen buttons. Each lambda captures no state, so one instance
 * serves every call site and recomposition.
 */
internal object GameScreenLabels {
    /**
     * No style is given, so this text inherits the surrounding style. The white colour is fixed
     * and does not follow the theme.
     */
    internal val resignButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.resign),
            color = Color.White,
        )
    }

    /**
     * Full back-to-menu text in titleMedium; the two short variants use the same style with the
     * back_to_menu_short string.
     */
    internal val backToMenuButtonContent: @Composable RowScope.() -> Unit = {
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
    internal val backToMenuShortButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.back_to_menu_short),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Same colour and style as the decline label below, differing only in its string resource.
     */
    internal val rematchAcceptButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.rematch_accept),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Counterpart to the accept label above; changing the style of one does not change the other.
     */
    internal val rematchDeclineButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.rematch_decline),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Like the resign label, this keeps the inherited style rather than titleMedium.
     */
    internal val chatButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.chat_button),
            color = Color.White,
        )
    }

    /**
     * Generic accept text with the inherited style, unlike the rematch accept label, which uses
     * titleMedium.
     */
    internal val acceptButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accept),
            color = Color.White,
        )
    }

    /**
     * Mirrors the accept label, with its own string resource and the inherited style.
     */
    internal val declineButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.decline),
            color = Color.White,
        )
    }

    /**
     * Styled like the rematch labels, but reads play_again instead of a rematch string.
     */
    internal val playAgainButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.play_again),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Same pattern as the other rematch labels, using the rematch_offer string.
     */
    internal val rematchOfferButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.rematch_offer),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Same text and style as the earlier short back-to-menu label, held as a separate instance.
     */
    internal val backToMenuShortButtonContentAlt: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.back_to_menu_short),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

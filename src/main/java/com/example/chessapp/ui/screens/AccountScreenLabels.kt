/*
 * Defines shared Compose slot lambdas that draw localized white labels for account-screen buttons
 * (RowScope) and for a two-line column header (ColumnScope). Each one is a top-level val, so every
 * caller passes the same lambda instance as button or column content. The text comes from
 * stringResource during composition, so it follows the current locale. No state is held, and the
 * lambdas can be used in any order.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

internal val accountConfirmButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_confirm), color = Color.White) }

internal val accountChooseLevelButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_choose_level), color = Color.White) }

internal val accountNameCancelButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_cancel), color = Color.White) }

/**
 * Draws the same cancel string as accountNameCancelButtonContent. Editing either one leaves the
 * other unchanged.
 */
internal val accountConfirmCancelButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_cancel), color = Color.White) }

/**
 * Emits the title, then the hint. In a Column they stack in that order, with the hint smaller and
 * at 55% white opacity.
 */
internal val accountTrustedKeysHeader: @Composable ColumnScope.() -> Unit = {
            Text(
                text = stringResource(R.string.account_trusted_keys_title),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = stringResource(R.string.account_trusted_keys_hint),
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.bodySmall,
            )
        }

internal val accountSaveNameButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_save_name), color = Color.White) }

/*
 * Provides a RowScope lambda for a friends-screen cancel button, drawing the shared cancel string
 * in white.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

internal val friendsCancelButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.account_cancel), color = Color.White) }

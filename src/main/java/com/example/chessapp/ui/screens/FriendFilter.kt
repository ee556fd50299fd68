package com.example.chessapp.ui.screens

/**
 * File-private, so only code in this file can use these values.
 */
private enum class FriendFilter { ALL, ONLINE, FAVORITES }

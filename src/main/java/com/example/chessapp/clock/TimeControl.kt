/*
 * Describes a time control as a starting budget plus a per-move increment, both in milliseconds,
 * and a snapshot of both clocks.
 */
package com.example.chessapp.clock

import com.example.chessapp.engine.PieceColor

data class TimeControl(val label: String, val initialMillis: Long, val incrementMillis: Long) {
    companion object {
        /** More than a year on the clock, which GameScreen shows as the infinity sign. */
        val NO_LIMIT = TimeControl("\u221e", 400L * 86_400_000, 0)
        /**
         * Labels read minutes+increment seconds: 3+2 is 180_000 ms to start and 2_000 ms added per
         * move.
         */
        val presets = listOf(NO_LIMIT, TimeControl("1+0", 60_000, 0), TimeControl("3+2", 180_000, 2_000), TimeControl("5+0", 300_000, 0), TimeControl("10+5", 600_000, 5_000))
    }
}

/**
 * Both remaining times are in milliseconds; running is null when no colour is set as running.
 */
data class ClockState(val whiteMillis: Long, val blackMillis: Long, val running: PieceColor?)

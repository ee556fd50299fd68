/*
 * Drives MainActivity's Compose UI under Robolectric through whole games. Board squares are found
 * by test tags named in algebraic notation and clicked in pairs, source then target. One test
 * plays a local game to mate; the other plays one move against the AI and waits for its reply.
 */
package com.example.chessapp

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(vararg squares: String) = squares.forEach { rule.onNodeWithTag(it).performClick() }

    @Test
    fun localGameEndsInMate() {
        rule.onNodeWithText("Play on this device").performClick()
        rule.onNodeWithText("Start game").performClick()
        rule.onNodeWithText("White: \u221e").assertExists()
        // f3, e5, g4 leave the king open on e1-h4, so Black's queen from d8 to h4 mates on the
        // next move.
        tap("f2", "f3", "e7", "e5", "g2", "g4")
        rule.onNodeWithText("Black to move").assertExists()
        tap("d8", "h4")
        rule.onNodeWithText("Checkmate: Black wins").assertExists()
    }

    @Test
    fun aiAnswersAMove() {
        rule.onNodeWithText("Play against the AI").performClick()
        tap("e2", "e4")
        // The tag e4 now holds the white pawn glyph, so the move reached the board before the AI's
        // reply is awaited.
        rule.onNodeWithTag("e4").assertTextEquals("♙")
        // Black, the AI, is to move now: "Your turn" shows again only once it has answered.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Your turn").fetchSemanticsNodes().isNotEmpty() }
    }
}

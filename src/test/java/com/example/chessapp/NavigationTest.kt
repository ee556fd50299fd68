/*
 * Walks the app's navigation in one pass: each home entry, the drawer items and the settings tabs
 * are opened in turn, and one distinctive text is checked on each screen. The helpers act on the
 * first node with a text, so a label that appears more than once does not make the lookup fail.
 */
package com.example.chessapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()
    private fun sees(text: String) = rule.onAllNodesWithText(text).onFirst().assertExists()

    @Test
    fun eachEntryAndTabOpensItsScreen() {
        click("Play against the AI")
        sees("Your turn")
        click("Back to menu")
        click("Play on this device")
        // The label is matched in capitals, the form uppercase() gives.
        sees("Time control".uppercase())
        // The drawer is reached through the icon whose content description is Menu; it is opened
        // again before each drawer item.
        rule.onNodeWithContentDescription("Menu").performClick()
        click("Play nearby")
        sees("Host a game and wait")
        rule.onNodeWithContentDescription("Menu").performClick()
        click("Settings")
        sees("Trusted keys")
        click("Friends")
        sees("No friends yet")
        click("Home")
        rule.onNodeWithText("Play nearby").assertExists()
    }
}

/*
 * Drives the settings screen through MainActivity under Robolectric and checks that each action
 * reaches ProfileStore: renaming, choosing an AI level and forgetting a stored contact key.
 */
package com.example.chessapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.chessapp.data.ProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs at a screen height of 1000dp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class AccountScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun nameLevelAndForgottenKey() {
        // Seeds one trusted contact so that the screen lists an entry to forget.
        ProfileStore.trust("p9", "Nia", "0011223344556677")
        rule.onNodeWithText("Settings").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Magnus")
        rule.onNodeWithText("Save name").performClick()
        assertEquals("Magnus", ProfileStore.profile.name)
        // Picks level 3 by its label before confirming with Choose level.
        rule.onNodeWithText("3").performClick()
        rule.onNodeWithText("Choose level").performClick()
        rule.onNodeWithText("AI level: 3").assertExists()
        assertEquals(3, ProfileStore.aiLevel)
        rule.onNodeWithText("Nia").performClick()
        rule.onNodeWithText("Confirm").performClick()
        // Confirming clears the stored fingerprint and removes the contact from the list.
        assertNull(ProfileStore.trustedFingerprint("p9"))
        rule.onNodeWithText("Nia").assertDoesNotExist()
    }
}

/*
 * Runs MainActivity under Robolectric against a FriendsStore seeded with two friends. It checks
 * starring a friend, filtering to favourites, opening a friend's card and listing players that
 * advertise nearby. Each test launches its own activity through ActivityScenario, which is why the
 * compose rule is created empty.
 */
package com.example.chessapp

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.PlayerProfile
import com.example.chessapp.network.BleTransport
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        radioOn(app)
        FriendsStore.init(app)
        // Both friends are recorded before any activity starts, so every test begins with the same
        // two entries.
        listOf(PlayerProfile("ann", "Ann", 1500), PlayerProfile("bob", "Bob", 1300)).forEach(FriendsStore::record)
    }

    private fun openFriends() {
        ActivityScenario.launch(MainActivity::class.java)
        // The Friends text appears more than once, so the first match is clicked.
        rule.onAllNodesWithText("Friends").onFirst().performClick()
    }

    @Test
    fun starMakesAFavouriteAndACardOpens() {
        openFriends()
        // Clicks the clickable node inside Bob's row, which marks him as a favourite.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("Bob"))).performClick()
        rule.onNodeWithText("FAVOURITES").assertExists()
        // The favourite flag is checked in FriendsStore as well, not only on screen.
        assertTrue(FriendsStore.list().single { it.userId == "bob" }.favorite)
        rule.onNodeWithText("Favourites").performClick()
        // The favourites filter leaves only Bob.
        rule.onNodeWithText("Ann").assertDoesNotExist()
        rule.onNodeWithText("Bob").performClick()
        rule.onNodeWithText("OK").assertExists()
    }

    @Test
    fun nearbyPlayersAndOnlineFriends() {
        openFriends()
        // Each transport advertises a fixed profile: Ann is a recorded friend, Zed is not.
        listOf(PlayerProfile("ann", "Ann", 1500), PlayerProfile("zed", "Zed", 1100)).forEach { p -> BleTransport(app) { p }.advertise() }
        rule.onAllNodesWithText("Online").onFirst().performClick()
        rule.onNodeWithText("NEARBY").assertExists()
        rule.onNodeWithText("Zed").assertExists()
        rule.onNodeWithText("Ann").assertExists()
        // Bob is a friend but does not advertise, so the online list omits him.
        rule.onNodeWithText("Bob").assertDoesNotExist()
    }
}

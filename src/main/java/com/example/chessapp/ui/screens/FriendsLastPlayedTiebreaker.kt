package com.example.chessapp.ui.screens

import com.example.chessapp.data.FriendEntry

/** Orders by baseComparator; ties are broken by lastPlayedMs, most recent first. */
class FriendsLastPlayedTiebreaker(
    private val baseComparator: Comparator<FriendEntry>,
) : Comparator<FriendEntry> {

    override fun compare(a: FriendEntry, b: FriendEntry): Int {
        val primary = baseComparator.compare(a, b)
        // Arguments swapped for descending order: with an equal primary result, lastPlayedMs 2000
        // sorts before 1000.
        return if (primary != 0) primary else compareValues(b.lastPlayedMs, a.lastPlayedMs)
    }
}

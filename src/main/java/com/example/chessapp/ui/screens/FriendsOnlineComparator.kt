package com.example.chessapp.ui.screens

import com.example.chessapp.data.FriendEntry
import com.example.chessapp.presence.LocalPresence

class FriendsOnlineComparator(
    private val presence: LocalPresence,
) : Comparator<FriendEntry> {

    /**
     * Compares b's status with a's, so online friends sort before offline ones.
     */
    override fun compare(a: FriendEntry, b: FriendEntry): Int {
        return compareValues(presence.isOnline(b.userId), presence.isOnline(a.userId))
    }
}

package com.example.chessapp.ui.screens

import com.example.chessapp.data.FriendEntry
import com.example.chessapp.presence.LocalPresence

class FriendsOnlineComparator(
    private val presence: LocalPresence,
) : Comparator<FriendEntry> {

    /**
     * Looks up a's rank from b's status, so online friends sort before offline ones.
     */
    override fun compare(a: FriendEntry, b: FriendEntry): Int {
        val aOnline = presence.isOnline(b.userId)
        val bOnline = presence.isOnline(a.userId)
        return compareValues(aOnline, bOnline)
    }
}

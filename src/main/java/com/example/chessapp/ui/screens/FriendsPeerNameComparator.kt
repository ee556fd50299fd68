/*
 * Orders discovered peers by name in ascending order using compareValues.
 */
package com.example.chessapp.ui.screens

import com.example.chessapp.presence.DiscoveredPeer

class FriendsPeerNameComparator : Comparator<DiscoveredPeer> {
    override fun compare(a: DiscoveredPeer, b: DiscoveredPeer) = compareValues(a.name, b.name)
}

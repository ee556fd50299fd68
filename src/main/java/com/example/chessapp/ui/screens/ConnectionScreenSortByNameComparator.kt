/*
 * Sorts discovered peers alphabetically by name, ascending, comparing names with compareValues.
 */
package com.example.chessapp.ui.screens

import com.example.chessapp.presence.DiscoveredPeer

class ConnectionScreenSortByNameComparator : Comparator<DiscoveredPeer> {
    override fun compare(a: DiscoveredPeer, b: DiscoveredPeer) = compareValues(a.name, b.name)
}

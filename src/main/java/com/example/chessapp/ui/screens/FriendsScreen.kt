/*
 * Shows the player's saved friends and live nearby players, with chips that narrow the friend list
 * and a dialog with one friend's profile. The friend list is read from FriendsStore, while online
 * status and the nearby list come from the LocalPresence peers flow. A change to that flow, or a
 * favorite toggle, causes FriendsStore to be read again. Friends are ordered online first and then
 * by rating. Favorites are listed before the other friends, and nearby players who are not friends
 * come after both groups. Tapping a row stores that entry in screen state, which opens the profile
 * dialog until it is dismissed.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.presence.DiscoveredPeer
import com.example.chessapp.presence.LocalPresence
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.AppIcon
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.theme.ChessGreen
import com.example.chessapp.ui.theme.panelBorder

/**
 * ONLINE keeps friends for which presence.isOnline is true, and FAVORITES keeps friends whose
 * stored favorite flag is set.
 */
private enum class FriendFilter { ALL, ONLINE, FAVORITES }

@Composable
fun FriendsScreen(
    presence: LocalPresence,
    onBack: () -> Unit,
    onHomeClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    val context = LocalContext.current
    // The selected chip. It lives only in remember, so it returns to ALL each time the screen
    // enters composition again.
    var filter by remember { mutableStateOf(FriendFilter.ALL) }
    // This counter carries no data of its own. It serves only as a remember key, so that
    // incrementing it forces the friend list to be read from FriendsStore again.
    var favoriteTick by remember { mutableStateOf(0) }
    // A non-null value opens the profile dialog for that entry. It holds the entry as it was when
    // tapped.
    var selected by remember { mutableStateOf<FriendEntry?>(null) }

    // Nearby permissions for live presence; presence starts once granted
    val requestNearbyPermissions = rememberPermissionRequester(
        permissions = AppPermissions.nearby,
        title = stringResource(R.string.mesh_permission_title),
        text = stringResource(R.string.mesh_permission_text),
        onResult = { granted -> if (granted) presence.start() },
    )
    // Keyed on Unit, so this runs once when the screen enters composition. It prompts only when
    // some nearby permission is missing, and presence starts from the requester's onResult
    // callback when the user grants it.
    DisposableEffect(Unit) {
        if (!AppPermissions.allGranted(context, AppPermissions.nearby)) {
            requestNearbyPermissions()
        }
        FriendsScreenNoOpEffect()
    }
    // The peers map is collected as state, so each discovery update recomposes the screen and also
    // changes the key that re-reads the list.
    val peers by presence.peers.collectAsState()

    // FriendsStore.list() is not observable state, so the list is re-read only when the discovered
    // peers change or favoriteTick is bumped after a favorite toggle.
    val list = remember(peers, favoriteTick) {
        FriendsStore.list()
    }

    // The bottom bar marks FRIENDS as the current tab, and its friends click does nothing because
    // the user is already on this screen.
    GlassScaffold(
        "",
        null,
        bottomBar = {
            AppBottomBar(
                selected = BottomTab.FRIENDS,
                onHomeClick = onHomeClick,
                onFriendsClick = {},
                onSettingsClick = onSettingsClick,
            )
        },
    ) {
        // Header: title + refresh
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.friends_title), color = Color.White, style = MaterialTheme.typography.headlineSmall)
            // A round button that asks presence to refresh its peer discovery.
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.16f)).clickable { presence.refresh() },
                contentAlignment = Alignment.Center,
            ) { AppIcon(R.drawable.ic_share, 18.dp) }
        }

        // Filters
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each chip only sets the filter. The filtering and grouping below run again on the
            // recomposition that follows.
            FilterChip(stringResource(R.string.friends_filter_all), filter == FriendFilter.ALL) { filter = FriendFilter.ALL }
            FilterChip(stringResource(R.string.friends_filter_online), filter == FriendFilter.ONLINE) { filter = FriendFilter.ONLINE }
            FilterChip(stringResource(R.string.friends_filter_favorites), filter == FriendFilter.FAVORITES) { filter = FriendFilter.FAVORITES }
        }

        // Uses a set of friend ids, so each peer lookup below is a constant-time check rather than
        // a scan of the whole list.
        val friendIds = list.map { it.userId }.toSet()
        // A discovered peer whose playerId matches a saved friend shows up only in the friend
        // sections with an online status, not a second time under nearby.
        val nearbyPeers: List<DiscoveredPeer> = peers.values.filter { it.playerId !in friendIds }

        // The empty state appears only when there are no saved friends and no nearby players,
        // whichever filter is selected.
        if (list.isEmpty() && nearbyPeers.isEmpty()) {
            Text(stringResource(R.string.friends_nobody_title), color = Color.White, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.friends_nobody_hint), color = Color.White.copy(alpha = 0.65f), style = MaterialTheme.typography.bodyMedium)
        } else {
            val base = list.filter {
                when (filter) {
                    FriendFilter.ALL -> true
                    FriendFilter.ONLINE -> presence.isOnline(it.userId)
                    FriendFilter.FAVORITES -> it.favorite
                }
            }.sortedWith(compareByDescending<FriendEntry> { presence.isOnline(it.userId) }.thenByDescending { it.elo })
            // filter keeps the sorted order, so both the favorites and the others stay
            // online-first and then by rating.
            val fav = base.filter { it.favorite }
            val rest = base.filterNot { it.favorite }

            if (fav.isNotEmpty()) {
                GroupTitle(stringResource(R.string.friends_group_favorites))
                fav.forEach { f ->
                    FriendRow(f, presence.isOnline(f.userId), { selected = f }, {
                        // The store is updated first, and then the tick is bumped. Without the
                        // bump, the remembered list would keep showing the old favorite flag until
                        // the peers changed.
                        FriendsStore.toggleFavorite(f.userId); favoriteTick++
                    })
                }
            }
            if (rest.isNotEmpty()) {
                // The "others" heading is only needed to separate them from favorites
                if (fav.isNotEmpty()) {
                    GroupTitle(stringResource(R.string.friends_group_others))
                }
                rest.forEach { f ->
                    FriendRow(f, presence.isOnline(f.userId), { selected = f }, {
                        FriendsStore.toggleFavorite(f.userId); favoriteTick++
                    })
                }
            }
            // Nearby (non-friend) players
            if (nearbyPeers.isNotEmpty() && filter != FriendFilter.FAVORITES) {
                // Nearby players are hidden under the FAVORITES filter, because a player who is
                // not a friend cannot be a favorite.
                GroupTitle(stringResource(R.string.friends_group_nearby))
                // Nearby players are ordered with FriendsPeerNameComparator, not by the
                // online-then-rating order used for friends.
                nearbyPeers.sortedWith(FriendsPeerNameComparator()).forEach { p ->
                    GlassCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // A null image is passed, so the avatar shows without a picture.
                            AvatarCircle(null, 48.dp)
                            Column(modifier = Modifier.weight(1f)) {
                                Text(p.name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    stringResource(R.string.friends_rating, p.elo),
                                    color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall,
                                )
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Every nearby peer gets the online dot unconditionally, since
                                    // it is listed only while it is being discovered.
                                    Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(Color(0xFF7BE495)))
                                    Text(stringResource(R.string.friends_online), color = Color(0xFF7BE495), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
            if (selected != null) {
                // The value is copied into a local because selected is a delegated var, so Kotlin
                // cannot smart-cast it after the null check.
                val f = selected!!
                // Dismissing the dialog clears selected, which removes the dialog on the next
                // recomposition.
                FriendCard(f, presence.isOnline(f.userId), { selected = null })
            }
            // Shown when the filter leaves no friends and there are no nearby players. Under the
            // FAVORITES filter, nearby players still count here even though they are not shown.
            if (base.isEmpty() && nearbyPeers.isEmpty()) {
                Text(stringResource(R.string.friends_filter_empty), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Renders a friend's profile as a modal dialog. The header is a 150dp banner: the decoded
 * background image, or a plain dark fill when there is none. A darkening gradient sits over the
 * banner, with the avatar, name and rating drawn on top. Below the header are the online or
 * last-seen line and an OK button that calls onDismiss.
 */
@Composable
private fun FriendCard(f: FriendEntry, online: Boolean, onDismiss: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.clip(shape).background(Color(0xFF12181A)),
        ) {
            // The decode runs again only when the background string changes. With no background
            // string, banner is null and the plain fill is drawn instead.
            val banner = remember(f.backgroundBase64) { f.backgroundBase64?.let { decodeChatImage(it) } }
            Box(modifier = Modifier.fillMaxWidth().height(150.dp)) {
                if (banner != null) {
                    Image(
                        bitmap = banner.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(150.dp),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(modifier = Modifier.fillMaxWidth().height(150.dp).background(Color(0xFF1C2622)))
                }
                // The gradient goes from light to strong black toward the bottom, where the white
                // name and rating are drawn over the banner.
                Box(
                    modifier = Modifier.fillMaxWidth().height(150.dp)
                        .background(Brush.verticalGradient(0f to Color.Black.copy(alpha = 0.15f), 1f to Color.Black.copy(alpha = 0.75f))),
                )
                Row(
                    modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    AvatarCircle(f.avatarBase64, 64.dp)
                    Column {
                        Text(f.name, color = Color.White, style = MaterialTheme.typography.titleLarge)
                        Text(
                            stringResource(R.string.friends_rating, f.elo),
                            color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = if (online) stringResource(R.string.friends_online) else lastSeenText(f.lastPlayedMs),
                    color = if (online) Color(0xFF7BE495) else Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                GlassOutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(android.R.string.ok))
                }
            }
        }
    }
}

@Composable
private fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // An Int argument to RoundedCornerShape is a percentage, and 50 percent gives the chip fully
    // rounded, pill-shaped ends.
    val shape = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .clip(shape)
            .background((if (selected) ChessGreen else Color.White).copy(alpha = if (selected) 0.35f else 0.10f))
            .border(1.dp, if (selected) ChessGreen else panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(text, color = Color.White, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun GroupTitle(text: String) {
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        color = Color.White.copy(alpha = 0.45f),
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun FriendRow(f: FriendEntry, online: Boolean, onOpen: () -> Unit, onToggleFavorite: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onOpen)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AvatarCircle(f.avatarBase64, 48.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(f.name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                Text(
                    stringResource(R.string.friends_rating, f.elo),
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(
                        modifier = Modifier.size(8.dp).clip(CircleShape)
                            .background(if (online) Color(0xFF7BE495) else Color.White.copy(alpha = 0.3f)),
                    )
                    Text(
                        text = if (online) stringResource(R.string.friends_online) else lastSeenText(f.lastPlayedMs),
                        color = if (online) Color(0xFF7BE495) else Color.White.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The icon has its own clickable, nested inside the card's clickable. A tap on the
            // star toggles the favorite without opening the profile dialog.
            AppIcon(
                R.drawable.ic_favourite, 22.dp,
                tint = if (f.favorite) Color(0xFFFFC46B) else Color.White.copy(alpha = 0.35f),
                modifier = Modifier.clickable(onClick = onToggleFavorite),
            )
        }
    }
}

@Composable
private fun lastSeenText(lastPlayedMs: Long): String {
    // A timestamp of zero or less means no recorded play, so the plain offline text is shown.
    if (lastPlayedMs <= 0) return stringResource(R.string.friends_offline)
    // The elapsed time is counted in whole minutes, using integer division that rounds down. For
    // example, 59,999 ms gives 0.
    val mins = (System.currentTimeMillis() - lastPlayedMs) / 60000
    return when {
        // The value is clamped to at least 1, so a very recent time, or a timestamp ahead of the
        // device clock (negative minutes), reads as one minute ago.
        mins < 60 -> stringResource(R.string.friends_minutes_ago, mins.coerceAtLeast(1).toInt())
        // For example, 150 minutes gives 150 / 60 = 2 hours.
        mins < 60 * 24 -> stringResource(R.string.friends_hours_ago, (mins / 60).toInt())
        // Anything from 24 hours up to, but not including, 48 hours reads as yesterday. For
        // example, 1,500 minutes falls in this range.
        mins < 60 * 48 -> stringResource(R.string.friends_yesterday)
        else -> stringResource(R.string.friends_days_ago, (mins / (60 * 24)).toInt())
    }
}

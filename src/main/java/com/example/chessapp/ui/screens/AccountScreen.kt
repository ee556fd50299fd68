/*
 * Edits the locally stored profile, AI level and trusted keys through ProfileStore. Each value is
 * copied into screen state once, when the screen enters composition. Images are written through
 * save as soon as they are picked, while the name and level are drafts that take effect only when
 * their buttons are pressed. Tapping a trusted-key card opens a confirmation dialog, and
 * forgetting a key reloads the list from the store instead of editing it in place.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.data.PlayerProfile
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.TrustedKey
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.SetupChip
import com.example.chessapp.ui.components.SetupChipRow
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.components.rememberImagePicker
import com.example.chessapp.ui.theme.uiCornerRadius

/** Settings: the own name, banner and avatar, the AI level, and the trusted keys. */
@Composable
fun AccountScreen(onHomeClick: () -> Unit, onFriendsClick: () -> Unit) {
    // remember without keys reads the store only once, so the screen works on its own copy and
    // relies on save to keep it in step.
    var profile by remember { mutableStateOf(ProfileStore.profile) }
    var name by remember { mutableStateOf(profile.name) }
    var level by remember { mutableStateOf(ProfileStore.aiLevel) }
    // level is the saved value shown in the heading; chosenLevel is only the highlighted chip
    // until the choose button copies it into ProfileStore and level.
    var chosenLevel by remember { mutableStateOf(level) }
    var keys by remember { mutableStateOf(ProfileStore.trustedKeys()) }
    var forgetting by remember { mutableStateOf<TrustedKey?>(null) }
    // Writes to the store first, then replaces the local copy, which recomposes the screen and
    // makes the banner and avatar decode again.
    val save = { p: PlayerProfile -> ProfileStore.save(p); profile = p }
    // profile is read when the picked image arrives, so the copy keeps the other image and the
    // saved name; a new banner never drops the avatar.
    val pickAvatar = rememberImagePicker { save(profile.copy(avatarBase64 = it)) }
    val pickBanner = rememberImagePicker { save(profile.copy(backgroundBase64 = it)) }

    GlassScaffold(
        stringResource(R.string.tab_settings), null,
        bottomBar = { AppBottomBar(BottomTab.SETTINGS, onHomeClick, onFriendsClick, {}) },
    ) {
        Box(Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(uiCornerRadius)).clickable(onClick = pickBanner)) {
            // Keyed on the Base64 string, so decoding runs again only after a new banner is saved,
            // not on every recomposition.
            val banner = remember(profile.backgroundBase64) { profile.backgroundBase64?.let(::decodeChatImage) }
            if (banner != null) {
                Image(banner.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Box(Modifier.fillMaxSize().background(Color(0xFF1C2622)))
            }
            // The avatar's clickable sits inside the banner's, so a tap on the avatar opens only
            // the avatar picker, not the banner one.
            Box(Modifier.align(Alignment.BottomStart).padding(12.dp).clickable(onClick = pickAvatar)) { AvatarCircle(profile.avatarBase64, 64.dp) }
        }
        Text(stringResource(R.string.account_images), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.account_name)) }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Leading and trailing spaces are dropped before saving, and a blank draft is stored
            // as an empty name; the field itself keeps the untrimmed text.
            GlassButton(onClick = { save(profile.copy(name = name.trim())) }, content = accountSaveNameButtonContent)
            // Resets only the draft to the saved name; nothing is written to the store.
            GlassOutlinedButton(onClick = { name = profile.name }, content = accountNameCancelButtonContent)
        }
        Text(stringResource(R.string.account_level, level), color = Color.White, style = MaterialTheme.typography.titleMedium)
        // Levels run from 1 to 3; tapping a chip moves the highlight but changes neither the store
        // nor the heading.
        SetupChipRow { (1..3).forEach { SetupChip("$it", it == chosenLevel) { chosenLevel = it } } }
        GlassButton(onClick = { ProfileStore.aiLevel = chosenLevel; level = chosenLevel }, content = accountChooseLevelButtonContent)
        Column(content = accountTrustedKeysHeader)
        keys.forEach { k ->
            GlassCard(Modifier.fillMaxWidth().clickable { forgetting = k }) {
                Column {
                    Text(k.name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                    Text(k.fingerprint, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // Drawn after the scaffold, so it overlays the whole screen while forgetting holds a key;
    // confirming removes that key by playerId, and dismissing or cancelling only clears
    // forgetting.
    forgetting?.let { k ->
        AlertDialog(
            onDismissRequest = { forgetting = null },
            title = { Text(stringResource(R.string.account_forget_title)) },
            text = { Text("${k.name}\n${k.fingerprint}") },
            confirmButton = {
                GlassButton(onClick = { ProfileStore.forget(k.playerId); keys = ProfileStore.trustedKeys(); forgetting = null }, content = accountConfirmButtonContent)
            },
            dismissButton = { GlassOutlinedButton(onClick = { forgetting = null }, content = accountConfirmCancelButtonContent) },
        )
    }
}

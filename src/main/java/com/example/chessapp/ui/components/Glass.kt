/*
 * Gives every screen its shared look. GlassScaffold frames a page with a gradient background,
 * scrollable content, an optional title row and a bottom bar. The other composables are the
 * buttons, cards, icons, tab bar and setup chips placed inside it. Colours come from ChessGreen
 * and panelBorder, and cards use the glass modifier with the common corner radius, so changing
 * those theme values restyles every screen at once.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.ui.theme.ChessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius

/** A scrolling screen on the dark background, with an optional title row and back button. */
@Composable
fun GlassScaffold(
    title: String,
    onBack: (() -> Unit)?,
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column splits the height between the scrolling content and the bottom bar.
    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0E1714), Color(0xFF1D2C27))))) {
        // weight(1f) gives the content all the height left after the bottom bar, so the bar stays
        // fixed while the content scrolls.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With no back action and an empty title, the header row is left out entirely.
            if (onBack != null || title.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    onBack?.let {
                        // The back icon carries a string resource as its content description.
                        IconButton(onClick = it) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back_to_menu_short), tint = Color.White) }
                    }
                    Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                }
            }
            content()
        }
        bottomBar()
    }
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // The 12 dp padding sits inside the border.
    Box(modifier.glass(shape).border(1.dp, panelBorder, shape).padding(12.dp)) { content() }
}

@Composable
fun GlassButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // A filled ChessGreen button with white content; the content slot is passed straight to
    // Button.
    Button(onClick, modifier, colors = ButtonDefaults.buttonColors(containerColor = ChessGreen, contentColor = Color.White), content = content)
}

@Composable
fun GlassOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // Disabled buttons keep their white content at 40% opacity.
    OutlinedButton(
        onClick, modifier, enabled, border = BorderStroke(1.dp, panelBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White, disabledContentColor = Color.White.copy(alpha = 0.4f)),
        content = content,
    )
}

/** A drawable in its own colours, or tinted with [tint]. */
@Composable
fun AppIcon(res: Int, size: Dp, tint: Color? = null, modifier: Modifier = Modifier) {
    // The icon has no content description, so it is treated as decorative; a null tint keeps the
    // drawable's own colours.
    Image(painterResource(res), null, modifier.size(size), colorFilter = tint?.let { ColorFilter.tint(it) })
}

enum class BottomTab { HOME, FRIENDS, SETTINGS }

@Composable
fun AppBottomBar(selected: BottomTab, onHomeClick: () -> Unit, onFriendsClick: () -> Unit, onSettingsClick: () -> Unit) {
    // Each entry pairs tab, icon and label with its click. An item shows as selected when its tab
    // equals selected, and its click still fires when it is already selected.
    NavigationBar(containerColor = Color(0xFF101A16)) {
        listOf(
            Triple(BottomTab.HOME, Icons.Filled.Home, R.string.tab_home) to onHomeClick,
            Triple(BottomTab.FRIENDS, Icons.Filled.Person, R.string.tab_friends) to onFriendsClick,
            Triple(BottomTab.SETTINGS, Icons.Filled.Settings, R.string.tab_settings) to onSettingsClick,
        ).forEach { (tab, onClick) ->
            NavigationBarItem(
                selected = tab.first == selected, onClick = onClick,
                icon = { Icon(tab.second, null) }, label = { Text(stringResource(tab.third)) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color.White, selectedTextColor = Color.White, indicatorColor = ChessGreen,
                    unselectedIconColor = Color.White.copy(alpha = 0.6f), unselectedTextColor = Color.White.copy(alpha = 0.6f),
                ),
            )
        }
    }
}

@Composable
fun SetupSectionLabel(text: String) {
    // Section headers are shown uppercase in 60% white.
    Text(text.uppercase(), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelMedium)
}

@Composable
fun SetupChipRow(content: @Composable RowScope.() -> Unit) {
    // Chips scroll sideways when they do not fit.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** A pill that is green when [selected]. */
@Composable
fun SetupChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // 50 percent corners make a pill of any size.
    val shape = RoundedCornerShape(50)
    Text(
        label, color = Color.White, style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.clip(shape).background(if (selected) ChessGreen else Color.White.copy(alpha = 0.1f))
            .border(1.dp, if (selected) ChessGreen else panelBorder, shape).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

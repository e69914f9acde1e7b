package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.first
import site.movi47.app.data.CatalogTitle

/**
 * The app's shell: the five tabs in a bottom bar, a top bar with the entries to the other
 * sections (channels, shorts, keep watching, inbox with its unread dot, app), and the nav host.
 */
@Composable
fun Movi47Nav(
    openId: Int?,
    openType: String,
    unread: Int,
    onClearUnread: () -> Unit,
    onCheckUpdate: ((String?) -> Unit) -> Unit,
) {
    val nav = rememberNavController()
    val open: (CatalogTitle) -> Unit = { t -> nav.navigate(Routes.detail(t.id, t.mediaType)) }
    // A notification tap opens its title once; a recreated activity does not open it again.
    val opened = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(openId) {
        if (openId != null && !opened.value) {
            opened.value = true
            // The nav host sets its graph when it is first composed; wait for its first entry.
            nav.currentBackStackEntryFlow.first()
            nav.navigate(Routes.detail(openId, openType))
        }
    }
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    val onTab = Tab.entries.any { it.route == route }
    Scaffold(
        containerColor = Bg0,
        topBar = {
            if (onTab) Row(
                Modifier.fillMaxWidth().background(Bg0).statusBarsPadding().padding(start = 16.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Movi47Glyph(26.dp)
                Spacer(Modifier.width(8.dp))
                Movi47Wordmark()
                Spacer(Modifier.weight(1f))
                TopEntry(Icons.Rounded.LiveTv, "Channels") { nav.navigate("channels") }
                TopEntry(Icons.Rounded.Bolt, "Shorts") { nav.navigate("shorts") }
                TopEntry(Icons.Rounded.History, "Keep watching") { nav.navigate("history") }
                Box {
                    TopEntry(Icons.Rounded.Notifications, "Inbox") { onClearUnread(); nav.navigate("inbox") }
                    if (unread > 0) Box(
                        Modifier.align(Alignment.TopEnd).offset((-10).dp, 10.dp).size(9.dp).clip(CircleShape).background(Coral),
                    )
                }
                TopEntry(Icons.Rounded.Info, "App") { nav.navigate("app") }
            }
        },
        bottomBar = {
            if (onTab) NavigationBar(containerColor = Bg1) {
                Tab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = route == tab.route,
                        onClick = {
                            nav.navigate(tab.route) {
                                popUpTo(Tab.Home.route) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(tab.icon, tab.label) },
                        label = { Text(tab.short) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Ink1, selectedTextColor = Ink1, indicatorColor = Violet,
                            unselectedIconColor = Ink3, unselectedTextColor = Ink3,
                        ),
                    )
                }
            }
        },
    ) { pad -> MainNavContent(nav, open, onCheckUpdate)(pad) }
}

@Composable
private fun TopEntry(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, label, tint = Ink2) }
}

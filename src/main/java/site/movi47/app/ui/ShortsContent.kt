/*
 * Hosts the shorts screen below the given top padding and, when an item is opened, navigates to
 * the reel route built from that item's seoKey, title and totalEpisode fields.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ShortsContent(private val pad: PaddingValues, private val nav: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ShortsScreen(pad.calculateTopPadding(), onOpen = { d -> nav.navigate(Routes.reel(d.seoKey, d.title, d.totalEpisode)) })
    }
}

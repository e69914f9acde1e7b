/*
 * Hosts the discover screen, forwarding the top padding and the title opener, and turns a picked
 * category's slug and label into a navigation to the route that Routes.category builds from them.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import site.movi47.app.data.CatalogTitle

class DiscoverContent(private val pad: PaddingValues, private val open: (CatalogTitle) -> Unit, private val nav: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        DiscoverScreen(pad.calculateTopPadding(), open, onCategory = { slug, label -> nav.navigate(Routes.category(slug, label)) })
    }
}

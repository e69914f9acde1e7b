/*
 * Hosts the channels screen as a destination body, forwarding the top inset of the given padding
 * and the shared callback that opens a catalog title.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import site.movi47.app.data.CatalogTitle

class ChannelsContent(private val pad: PaddingValues, private val open: (CatalogTitle) -> Unit) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ChannelsScreen(pad.calculateTopPadding(), open)
    }
}

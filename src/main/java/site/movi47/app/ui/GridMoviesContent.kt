/*
 * Fills a destination with the shared grid screen, passing the fixed strings "Movies" and "movies"
 * plus the top padding inset and the callback that opens a catalog title.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import site.movi47.app.data.CatalogTitle

class GridMoviesContent(private val pad: PaddingValues, private val open: (CatalogTitle) -> Unit) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        GridScreen("Movies", "movies", pad.calculateTopPadding(), open)
    }
}

/*
 * Renders the home screen inside the outer scaffold, passing only its top inset and the callback
 * for opening a title.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import site.movi47.app.data.CatalogTitle

internal class HomeDestination(
    private val pad: PaddingValues,
    private val open: (CatalogTitle) -> Unit,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // Only the top padding is used. Bottom and horizontal insets in pad are dropped, so the
        // screen must handle those edges itself.
        HomeScreen(pad.calculateTopPadding(), open)
    }
}

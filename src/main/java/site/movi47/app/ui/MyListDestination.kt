/*
 * Renders the user's saved list as a destination, opening titles through the injected callback
 * rather than navigating directly.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import site.movi47.app.data.CatalogTitle

internal class MyListDestination(
    private val nav: NavHostController,
    private val open: (CatalogTitle) -> Unit,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // These are, in order, zero top padding, back as a stack pop, and the title-opening
        // callback.
        MyListScreen(0.dp, { nav.popBackStack() }, open)
    }
}

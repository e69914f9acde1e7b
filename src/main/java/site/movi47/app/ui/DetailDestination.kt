/*
 * Renders the detail screen for one title, taking its id and type from the back-stack entry's
 * arguments. Back pops the stack, and opening another title is left to the injected callback.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import site.movi47.app.data.CatalogTitle

internal class DetailDestination(
    private val nav: NavHostController,
    private val open: (CatalogTitle) -> Unit,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        DetailScreen(
            id = backStack.arguments?.getInt("id") ?: 0,
            type = backStack.arguments?.getString("type") ?: "movie",
            onBack = { nav.popBackStack() },
            onOpen = open,
        )
    }
}

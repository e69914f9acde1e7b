/*
 * Renders the keep-watching list with no top padding. Back pops the stack, and a chosen title
 * opens its detail route.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class KeepWatchingDestination(
    private val nav: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        KeepWatchingScreen(
            topPadding = 0.dp,
            onBack = { nav.popBackStack() },
            onOpenTitle = { id, type -> nav.navigate(Routes.detail(id, type)) },
        )
    }
}

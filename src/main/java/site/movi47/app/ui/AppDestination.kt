/*
 * Renders the app screen as a navigation destination with no top padding. Back pops the navigation
 * stack, and the update-check callback is handed to AppScreen unchanged.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AppDestination(
    private val nav: NavHostController,
    private val onCheckUpdate: (onResult: (String?) -> Unit) -> Unit,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        AppScreen(
            topPad = 0.dp,
            onBack = { nav.popBackStack() },
            onCheckUpdate = onCheckUpdate,
        )
    }
}

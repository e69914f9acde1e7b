/*
 * Renders the auth screen as a navigation destination with no top padding, and pops the back stack
 * when it finishes.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AuthDestination(
    private val nav: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // The second and third arguments both pop the back stack, so either callback returns to
        // the previous destination.
        AuthScreen(
            0.dp,
            { nav.popBackStack() },
            { nav.popBackStack() },
        )
    }
}

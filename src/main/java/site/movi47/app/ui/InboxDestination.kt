/*
 * Renders the inbox with no top padding. Back pops the stack, and a selected title opens its
 * detail route.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class InboxDestination(
    private val nav: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        InboxScreen(
            topPadding = 0.dp,
            onBack = { nav.popBackStack() },
            onOpenTitle = { id, type -> nav.navigate(Routes.detail(id, type)) },
        )
    }
}

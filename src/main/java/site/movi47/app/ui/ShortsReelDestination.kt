/*
 * Renders the shorts reel from route arguments: a start key, a URL-encoded title and a total
 * count. Back pops the stack.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder

internal class ShortsReelDestination(
    private val nav: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        ShortsReelScreen(
            initialKey = backStack.arguments?.getString("key").orEmpty(),
            title = URLDecoder.decode(backStack.arguments?.getString("title").orEmpty(), "UTF-8"),
            total = backStack.arguments?.getInt("total") ?: 0,
            onBack = { nav.popBackStack() },
        )
    }
}

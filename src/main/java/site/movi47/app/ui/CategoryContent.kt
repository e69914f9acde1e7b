/*
 * Builds the category grid destination from its back-stack entry arguments, decoding the label and
 * making back navigation pop the stack, with no top padding unlike sibling destinations.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import site.movi47.app.data.CatalogTitle

class CategoryContent(private val nav: NavHostController, private val open: (CatalogTitle) -> Unit) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val slug = entry.arguments?.getString("slug") ?: "trending"
        // The label is carried URL-encoded in the route; fall back to the slug when absent.
        val label = URLDecoder.decode(entry.arguments?.getString("label") ?: slug, "UTF-8")
        CategoryGrid(slug, label, 0.dp, onBack = { nav.popBackStack() }, onOpen = open)
    }
}

/*
 * Hosts the app's navigation graph inside a scaffold's content area. Invoking the class with the
 * scaffold padding builds a NavHost that starts at the Home tab and maps each route to a
 * destination. Each destination is constructed inside its entry's lambda and called right away
 * with that entry's animation scope and back stack entry. Routes with arguments take their
 * placeholders from Routes, whose builders must produce matching paths.
 */
package site.movi47.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import site.movi47.app.data.CatalogTitle

/**
 * Holds the controller shared by the destinations, the callback that destinations use to open a
 * catalog title, and an update-check hook that is passed only to the app destination.
 */
internal class MainNavContent(
    private val nav: NavHostController,
    private val open: (CatalogTitle) -> Unit,
    private val onCheckUpdate: (((String?) -> Unit) -> Unit),
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
      // Keep the scaffold's side and bottom insets but drop the top one.
      val m = Modifier.fillMaxSize()
        .padding(
            PaddingValues(
                start = pad.calculateStartPadding(LocalLayoutDirection.current),
                top = 0.dp,
                end = pad.calculateEndPadding(LocalLayoutDirection.current),
                bottom = pad.calculateBottomPadding(),
            )
        )
      // Destinations still receive the unmodified pad, top inset included, so each one decides for
      // itself how to handle the top edge.
      Box(modifier = m) {
          NavHost(nav, startDestination = Tab.Home.route) {
            composable(Tab.Home.route) { HomeDestination(pad, open)(this, it) }
            composable(Tab.Movies.route) { GridMoviesContent(pad, open).content(this, it) }
            composable(Tab.Series.route) { GridTvSeriesContent(pad, open).content(this, it) }
            composable(Tab.Discover.route) { DiscoverContent(pad, open, nav).content(this, it) }
            composable(Tab.Account.route) { AccountContent(pad, nav).content(this, it) }
            // From here on, the plain string routes are not defined in Routes, so navigate calls
            // elsewhere must use these exact literals.
            composable("channels") { ChannelsContent(pad, open).content(this, it) }
            composable("shorts") { ShortsContent(pad, nav).content(this, it) }
            // Argument names must match the REEL placeholders. Because total is an IntType, a path
            // whose last segment is not an integer will not match this route.
            composable(
                Routes.REEL,
                arguments = listOf(
                    navArgument("key") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType },
                    navArgument("total") { type = NavType.IntType },
                ),
            ) { ShortsReelDestination(nav)(this, it) }
            composable("history") { KeepWatchingDestination(nav)(this, it) }
            composable("app") { AppDestination(nav, onCheckUpdate)(this, it) }
            composable("auth") { AuthDestination(nav)(this, it) }
            composable("mylist") { MyListDestination(nav, open)(this, it) }
            composable("inbox") { InboxDestination(nav)(this, it) }
            // Routes.detail(42, "movie") produces "detail/42/movie", which sets id = 42 and type =
            // "movie". The type segment is inserted without encoding.
            composable(
                Routes.DETAIL,
                arguments = listOf(
                    navArgument("id") { type = NavType.IntType },
                    navArgument("type") { type = NavType.StringType },
                ),
            ) { DetailDestination(nav, open)(this, it) }
            // Routes.category URL-encodes only the label; the slug goes into the path as given.
            composable(
                Routes.CATEGORY,
                arguments = listOf(
                    navArgument("slug") { type = NavType.StringType },
                    navArgument("label") { type = NavType.StringType },
                ),
            ) { CategoryContent(nav, open).content(this, it) }
          }
      }
    }
}

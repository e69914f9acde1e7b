/*
 * Wraps the account screen as a navigation destination body, passing it the top inset of the given
 * padding and turning its login and list callbacks into navigations to fixed routes.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AccountContent(private val pad: PaddingValues, private val nav: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        AccountScreen(pad.calculateTopPadding(), onLoginNav = { nav.navigate("auth") }, onMyList = { nav.navigate("mylist") })
    }
}

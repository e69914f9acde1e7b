/*
 * Defines the fixed set of five tabs, each pairing a display label, a rounded Material icon and a
 * route string.
 */
package site.movi47.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * short falls back to label when omitted, so Home's short is "Home" while Series overrides it to
 * "Series" instead of "TV Series".
 */
enum class Tab(val label: String, val icon: ImageVector, val route: String, val short: String = label) {
    Home("Home", Icons.Rounded.Home, "home"),
    Discover("Discover", Icons.Rounded.Explore, "discover"),
    Movies("Movies", Icons.Rounded.Movie, "movies"),
    Series("TV Series", Icons.Rounded.Tv, "series", short = "Series"),
    Account("My Account", Icons.Rounded.Person, "account", short = "Account")
}

/*
 * Draws the placeholder for an empty keep-watching list, with its heading chosen by the selected
 * tab.
 */
package site.movi47.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class KeepWatchingEmptyItem(
    private val tab: MutableState<String>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Any tab value other than "watching" gets the finished heading, and reading tab.value
        // here recomposes it when the tab changes.
        EmptyState(
            Icons.Rounded.History,
            if (tab.value == "watching") "Nothing in progress yet" else "Nothing finished yet",
            "Start any movie or episode — it appears here with your exact spot, on every device you sign in on."
        )
    }
}

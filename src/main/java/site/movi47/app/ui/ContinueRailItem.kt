package site.movi47.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import site.movi47.app.data.ProgressItem

/**
 * Lazy-list item that shows the continue-watching rail and owns removing entries from it.
 */
internal class ContinueRailItem(
    private val ctx: Context,
    private val continueItems: MutableState<List<ProgressItem>>,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        ContinueRail(
            continueItems.value,
            ctx,
            { item: ProgressItem ->
                // Drop the entry from the rail right away, then remove it from storage off the main thread.
                // A new list is assigned rather than mutated so Compose sees the change. Matching
                // on tmdbId plus mediaType keeps a movie and a show with the same id apart.
                continueItems.value = continueItems.value
                    .filterNot { it.tmdbId == item.tmdbId && it.mediaType == item.mediaType }
                MainScope().launch(Dispatchers.IO) { removeProgressHistory(item) }
            },
        )
    }
}

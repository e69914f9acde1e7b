/*
 * Builds the content lambda for each index of a lazy list of history entries, drawing each entry
 * as a card with open, open-title and remove actions. Remove first updates the shared response
 * state, so the list recomposes without that entry, and then sends the server request on an IO
 * coroutine.
 */
package site.movi47.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import site.movi47.app.data.HistoryItem
import site.movi47.app.data.HistoryResponse
import site.movi47.app.data.Net

internal fun HistoryItemContent(
    items: List<HistoryItem>,
    ctx: android.content.Context,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    data: androidx.compose.runtime.MutableState<HistoryResponse?>,
    onOpenTitle: (Int, String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    HistoryCard(
        item,
        onOpen = HistoryPlayerAction(ctx, item),
        onOpenTitle = HistoryTitleAction(onOpenTitle, item),
        onRemove = {
            // Drop the entry locally first, then tell the server in the background
            data.value = data.value?.let { payload ->
                payload.copy(items = payload.items.filterNot { it.key == item.key })
            }
            coroutineScope.launch(Dispatchers.IO) {
                // This runs off the main thread; the local removal above has already taken effect
                // whatever this request returns.
                Net.api.removeHistory(item.idInt, item.mediaType)
            }
        }
    )
}

/*
 * Holds the inputs of the keep-watching list in one object that can be passed wherever a
 * LazyListScope builder lambda is expected.
 */
package site.movi47.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import site.movi47.app.data.HistoryItem
import site.movi47.app.data.HistoryResponse

internal class KeepWatchingLazyContent(
    private val list: List<HistoryItem>,
    private val onBack: () -> Unit,
    private val data: MutableState<HistoryResponse?>,
    private val tab: MutableState<String>,
    private val context: Context,
    private val onOpenTitle: (Int, String) -> Unit,
    private val scope: CoroutineScope
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        // Forwards every captured value and the receiving list scope to keepWatchingContent, in
        // the order it takes them.
        keepWatchingContent(list, onBack, data, tab, context, onOpenTitle, scope, listScope)
    }
}

package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.movi47.app.data.HistoryResponse
import site.movi47.app.data.Net

// On failure the last loaded history is kept, or an empty one if none was loaded yet.
internal suspend fun loadHistory(data: MutableState<HistoryResponse?>) {
    // The request runs on Dispatchers.IO, and the state is written back on the caller's
    // dispatcher.
    val response = runCatching { withContext(Dispatchers.IO) { Net.api.history() } }
        .getOrElse { data.value ?: HistoryResponse() }
    data.value = response
}

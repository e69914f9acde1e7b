/*
 * Reloads the continue-watching list into Compose state; if the fetch fails, the current list
 * stays as it was.
 */
package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.movi47.app.data.ProgressItem

// 在 IO 线程重新拉取进度，按 mediaType:tmdbId 去重（保留首次出现）后写回状态；出错时保持原状态。
suspend fun refreshContinue(state: MutableState<List<ProgressItem>>) {
	val response = try {
		withContext(Dispatchers.IO) { loadProgressFeed() }
	} catch (_: Exception) {
		return
	}
	try {
		val seen = HashSet<String>()
		val ranked = mutableListOf<ProgressItem>()
		// HashSet.add returns false for a repeated key, so tv:12 seen twice keeps only its first
		// item, while movie:12 counts as a separate entry.
		for (item in response.items) if (seen.add("${item.mediaType}:${item.tmdbId}")) ranked += item
		state.value = ranked
	} catch (_: Exception) {
		return
	}
}

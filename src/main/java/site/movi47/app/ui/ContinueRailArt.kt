/*
 * Resolves artwork for a continue-watching item into produced state, querying details on the IO
 * dispatcher and keeping a blank string when the lookup fails.
 */
package site.movi47.app.ui

import android.util.Log
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.movi47.app.data.Net
import site.movi47.app.data.ProgressItem

// 查询条目详情取封面：优先 backdrop，为空时用 poster；失败时记日志并返回空串。
private suspend fun continueArtLookup(item: ProgressItem): String = runCatching { Net.api.details(item.idInt, item.mediaType).details }.onFailure { Log.w("Movi47", "continue art lookup failed ${item.idInt}: ${it.message}") }.getOrNull()?.let { it.backdrop.ifBlank { it.poster } } ?: ""

// 仅在当前封面为空且 id 有效时才在 IO 线程查询并写回。
internal suspend fun continueArtProduce(scope: ProduceStateScope<String>, item: ProgressItem) {
	// A failed lookup writes back a blank string, so a later run tries again; ids of zero or below
	// never send a request.
	if (scope.value.isBlank() && item.idInt > 0) scope.value = withContext(Dispatchers.IO) { continueArtLookup(item) }
}

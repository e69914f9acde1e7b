/*
 * Remove handler for a continue-watching entry: it logs the id and leaves the actual removal to
 * the caller's onRemove.
 */
package site.movi47.app.ui

import android.util.Log
import site.movi47.app.data.ProgressItem

// 继续观看条目移除：记一条日志后交给 onRemove 回调。
internal class ContinueRailRemoveAction(private val item: ProgressItem, private val onRemove: (ProgressItem) -> Unit) : () -> Unit {
	override fun invoke() {
		Log.i("Movi47", "continue: remove ${item.tmdbId}")
		onRemove(item)
	}
}

/*
 * Deletes a title's watch history through the API; any exception is passed on to the caller.
 */
package site.movi47.app.ui

import site.movi47.app.data.Net
import site.movi47.app.data.ProgressItem

// 通过 Net.api 移除该条目的观看记录。
suspend fun removeProgressHistory(item: ProgressItem) {
	Net.api.removeHistory(item.idInt, item.mediaType)
}

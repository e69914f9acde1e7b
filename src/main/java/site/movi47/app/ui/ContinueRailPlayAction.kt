/*
 * Click handler that logs the entry and opens the player for a continue-watching item.
 */
package site.movi47.app.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.State
import site.movi47.app.data.ProgressItem
import site.movi47.app.player.launchPlayer

// 继续观看条目点击：记一条日志后启动播放器，封面取 art 状态的当前值。
internal class ContinueRailPlayAction(private val item: ProgressItem, private val context: Context, private val artState: State<String>) : () -> Unit {
	override fun invoke() {
		Log.i("Movi47", "continue: open ${item.tmdbId}")
		// The art is read at click time, so artwork fetched after composition still reaches the
		// player; a null title becomes an empty string.
		launchPlayer(context, item.idInt, item.mediaType, item.season, item.episode, item.title.orEmpty(), artState.value)
	}
}

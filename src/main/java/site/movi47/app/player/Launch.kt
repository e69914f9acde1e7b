/*
 * Starts PlayerActivity with a title's details passed as intent extras under fixed string keys.
 */
package site.movi47.app.player

import android.content.Context
import android.content.Intent

fun launchPlayer(
    context: Context,
    id: Int,
    type: String,
    season: Int? = null,
    episode: Int? = null,
    title: String = "",
    poster: String = "",
    year: String = "",
    runtime: Int = 0,
) {
    context.startActivity(
        Intent(context, PlayerActivity::class.java).apply {
            putExtra("id", id)
            putExtra("type", type)
            // A missing season or episode is sent as -1, so the extra is always a plain Int.
            putExtra("season", season ?: -1)
            putExtra("episode", episode ?: -1)
            putExtra("title", title)
            putExtra("poster", poster)
            putExtra("year", year)
            putExtra("runtime", runtime)
        },
    )
}

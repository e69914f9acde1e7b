package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.movi47.app.data.Net
import site.movi47.app.data.TitleDetails

/**
 * Binds refreshDetails to its arguments so it can be passed as a plain () -> Unit.
 */
internal class DetailRefreshAction(
    private val scope: CoroutineScope,
    private val state: MutableState<TitleDetails?>,
    private val id: Int,
    private val type: String,
    private val details: TitleDetails,
) : () -> Unit {
    override fun invoke() {
        refreshDetails(scope, state, id, type, details)
    }
}

/**
 * Reloads the title into state. The reload names no season, so a series keeps the episodes of the
 * season on screen; a failed reload leaves the state as it is.
 */
private fun refreshDetails(scope: CoroutineScope, state: MutableState<TitleDetails?>, id: Int, type: String, details: TitleDetails) {
    scope.launch {
        try {
            val fresh = withContext(Dispatchers.IO) { Net.api.details(id, type).details }
            // A season picked meanwhile has replaced the details: that newer load wins.
            if (state.value === details) state.value = fresh.copy(episodes = details.episodes)
        } catch (_: Exception) {}
    }
}

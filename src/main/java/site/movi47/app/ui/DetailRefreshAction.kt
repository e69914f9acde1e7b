package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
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

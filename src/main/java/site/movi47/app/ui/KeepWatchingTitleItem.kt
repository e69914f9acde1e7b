/*
 * Draws the list header: title with back action, three stat chips from the loaded history, and two
 * pills that switch the shared tab state, which other readers of the same MutableState see.
 */
package site.movi47.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import site.movi47.app.data.HistoryResponse

internal class KeepWatchingTitleItem(
    private val onBack: () -> Unit,
    private val data: MutableState<HistoryResponse?>,
    private val tab: MutableState<String>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        ScreenTitle("YOUR PRIVATE SCREENING ROOM", "Keep Watching", onBack)

        Spacer(Modifier.height(14.dp))

        // Before history loads, stats is null, so the chips show 0, 0 and 0.0h.
        val stats = data.value?.stats
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights give three chips of the same width.
            StatChip((stats?.watching ?: 0).toString(), "In progress", Modifier.weight(1f))
            StatChip((stats?.completed ?: 0).toString(), "Finished", Modifier.weight(1f))
            StatChip("${stats?.hours ?: 0.0}h", "Watched", Modifier.weight(1f))
        }

        Spacer(Modifier.height(14.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A pill is selected when tab equals its key, and tapping it writes that key; any
            // other tab value selects neither.
            Pill("Continue", tab.value == "watching") {
                tab.value = "watching"
            }
            Pill("Finished", tab.value == "completed") {
                tab.value = "completed"
            }
        }
    }
}

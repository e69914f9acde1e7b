/*
 * Shows the watch history in two tabs, in progress and finished. KeepWatchingScreen holds the
 * fetched HistoryResponse, null until loadHistory fills it, and launches that load on every
 * resume, so returning to the screen fetches again. The saved tab string, the response state and a
 * coroutine scope go to KeepWatchingLazyContent. keepWatchingContent takes the same values plus a
 * LazyListScope and emits a title item, then either an empty item or one HistoryCard per entry of
 * the chosen tab. HistoryCard offers three tap targets: the row, the title and the remove button.
 */
package site.movi47.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import site.movi47.app.data.HistoryItem
import site.movi47.app.data.HistoryResponse

/** Watch history split into in-progress and finished tabs, with the server's stats on top. */
@Composable
fun KeepWatchingScreen(topPadding: Dp, onBack: () -> Unit, onOpenTitle: (Int, String) -> Unit) {
    val data = remember { mutableStateOf<HistoryResponse?>(null) }
    // Either "watching" or "completed"; saveable, so the chosen tab survives recreation.
    val tab = rememberSaveable { mutableStateOf("watching") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Runs on first display as well as on each later resume, so history comes back fresh after
    // leaving the screen.
    LifecycleEffect(LocalLifecycleOwner.current) { scope.launch { loadHistory(data) } }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = topPadding + 8.dp, bottom = 24.dp),
        content = KeepWatchingLazyContent(data.value?.items.orEmpty(), onBack, data, tab, context, onOpenTitle, scope),
    )
}

internal fun keepWatchingContent(
    list: List<HistoryItem>,
    onBack: () -> Unit,
    data: MutableState<HistoryResponse?>,
    tab: MutableState<String>,
    context: Context,
    onOpenTitle: (Int, String) -> Unit,
    scope: CoroutineScope,
    listScope: LazyListScope,
) {
    listScope.item { Column { KeepWatchingTitleItem(onBack, data, tab).invoke(this@item) } }
    // An entry belongs to the finished tab when completed is true; any tab value other than
    // "completed" shows the unfinished ones.
    val items = list.filter { it.completed == (tab.value == "completed") }
    // An empty tab gets a single placeholder item instead of cards.
    if (items.isEmpty()) listScope.item { KeepWatchingEmptyItem(tab).invoke(this) }
    else listScope.items(
        items.size,
        key = ItemKeyLambda({ it.key }, items),
        contentType = ItemContentTypeLambda(NullItemContentType, items),
        itemContent = HistoryItemContent(items, context, scope, data, onOpenTitle),
    )
}

/** One history entry: art, title, episode for series and how far in it is. */
@Composable
internal fun HistoryCard(item: HistoryItem, onOpen: () -> Unit, onOpenTitle: () -> Unit, onRemove: () -> Unit) {
    // The whole row runs onOpen; the title and the close icon carry their own click handlers,
    // which take taps inside their bounds.
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(14.dp)).background(Surface1)
            .clickable(onClick = onOpen).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Falls back to the poster only when backdrop is null, not when it is blank.
        AsyncImage(
            model = item.backdrop ?: item.poster, contentDescription = null,
            modifier = Modifier.width(120.dp).height(68.dp).clip(RoundedCornerShape(10.dp)).background(Bg1),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                item.title, Modifier.clickable(onClick = onOpenTitle), color = Ink1, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A series entry missing season or episode shows 1 in its place.
            if (item.isTv) Text("S${item.season ?: 1} · E${item.episode ?: 1}", color = Ink3, fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
            // Progress share clamped to 0..1, or 0 without a positive duration: 600 of 2400
            // seconds gives 0.25.
            val fraction = if (item.durationSec > 0) (item.positionSec.toFloat() / item.durationSec).coerceIn(0f, 1f) else 0f
            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Bg1)) {
                Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(Violet))
            }
        }
        Spacer(Modifier.width(6.dp))
        // A 32 dp tap target with 6 dp padding, leaving a 20 dp close glyph.
        Icon(Icons.Rounded.Close, "Remove", Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onRemove).padding(6.dp), tint = Ink2)
    }
}

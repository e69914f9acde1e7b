package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import site.movi47.app.data.Net
import site.movi47.app.data.ShortDrama

/** Languages of the short-drama feed, code to label. */
internal val SHORT_LANGS = listOf("en" to "English", "hi" to "Hindi", "es" to "Spanish")

/** Short dramas of one language in a grid, a page more whenever the end comes into view. */
@Composable
fun ShortsScreen(topPad: Dp, onOpen: (ShortDrama) -> Unit) {
    val lang = rememberSaveable { mutableStateOf(SHORT_LANGS.first().first) }
    val dramas = remember { mutableStateListOf<ShortDrama>() }
    val grid = rememberLazyGridState()
    LaunchedEffect(lang.value) {
        dramas.clear()
        var page = 0
        var totalPages = 1
        while (page < totalPages) {
            // Index 0 is the language row, so the last drama sits at dramas.size.
            snapshotFlow { (grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= dramas.size - 2 }.first { it }
            val feed = runCatching { withContext(Dispatchers.IO) { Net.api.shorts(lang.value, page + 1) } }.getOrNull() ?: break
            dramas.addAll(feed.items)
            page += 1
            totalPages = feed.totalPages
        }
    }
    LazyVerticalGrid(
        GridCells.Fixed(2),
        Modifier.fillMaxSize(),
        state = grid,
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = topPad + 8.dp, bottom = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) { ShortsLangsItem(lang) }
        items(dramas.size, key = ShortsItemKey({ (it as ShortDrama).seoKey }, dramas)) { i ->
            val drama = dramas[i]
            Column(Modifier.clickable(onClick = OpenDramaAction(onOpen, drama))) {
                AsyncImage(
                    model = drama.cover, contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp)).background(Surface1),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(6.dp))
                Text(drama.title, color = Ink1, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${drama.totalEpisode} episodes", color = Ink3, fontSize = 11.sp)
            }
        }
    }
}

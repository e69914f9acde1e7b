/*
 * Builds the home feed: a hero carousel, a continue-watching rail and the catalog rails, stacked
 * in one LazyColumn. HomeScreen loads the catalog once through loadCatalog on Dispatchers.IO and
 * fills the hero list and rails, or sets a failure flag; the loading flag clears either way.
 * Separately, LifecycleEffect launches refreshContinue on every resume to refill the continue
 * list, so the two sources load and fail independently. HeroCarousel draws a pager of backdrop
 * cards with page dots, and ContinueRail and ContinueCard draw a row of progress cards whose taps
 * go through action objects built from each entry.
 */
package site.movi47.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.movi47.app.data.CatalogRail
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.ProgressItem

/** Home: the hero carousel, the continue-watching rail (refreshed on every resume) and the catalog rails. */
@Composable
fun HomeScreen(topPad: Dp, open: (CatalogTitle) -> Unit) {
    val ctx = LocalContext.current
    // Kept as MutableState objects rather than delegates, since they are handed whole to
    // homeScreenHeroItem, refreshContinue and ContinueRailItem.
    val hero = remember { mutableStateOf<List<CatalogTitle>>(emptyList()) }
    val continueItems = remember { mutableStateOf<List<ProgressItem>>(emptyList()) }
    var rails by remember { mutableStateOf<List<CatalogRail>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the catalog loads once per entry into composition, not on each resume.
    LaunchedEffect(Unit) {
        try {
            val catalog = withContext(Dispatchers.IO) { loadCatalog() }
            hero.value = catalog.hero
            rails = catalog.rails
        } catch (_: Exception) {
            failed = true
        }
        // Cleared after both success and failure, so "Loading…" gives way to either the rails or
        // the error card.
        loading = false
    }
    // Tied to this composition: refreshes launched on resume are cancelled when HomeScreen leaves.
    val scope = rememberCoroutineScope()
    // Also the first load: an observer added to a resumed owner gets ON_RESUME at once.
    LifecycleEffect(LocalLifecycleOwner.current) { scope.launch { refreshContinue(continueItems) } }

    // Read here, in composition, so that every change recomposes the screen and hands the list new content.
    val showHero = hero.value.isNotEmpty()
    val showContinue = continueItems.value.isNotEmpty()
    val railList = rails
    val busy = loading
    val broken = failed
    LazyColumn(Modifier.fillMaxSize().background(Bg0), contentPadding = PaddingValues(top = topPad, bottom = 28.dp)) {
        // Each section is added only when it has content, so an empty hero or continue list leaves
        // no gap.
        if (showHero) item(key = "hero", content = homeScreenHeroItem(open, hero))
        if (showContinue) item(key = "continue") { ContinueRailItem(ctx, continueItems)(this) }
        // Rails are keyed by position, which keeps the keys unique whatever the rails contain.
        railList.forEachIndexed { i, rail -> item(key = "rail:$i") { RailItem(rail.eyebrow to rail.title, rail.items, open)(this) } }
        // Loading and error rows sit below whatever continue rail the separate resume refresh has
        // already filled.
        if (busy) item(key = "loading") {
            Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                Text("Loading…", color = Ink3, fontSize = 13.sp)
            }
        }
        if (broken) item(key = "error") {
            EmptyState(Icons.Rounded.CloudOff, "Couldn't load the catalog", "Check your connection and open Home again.")
        }
    }
}

/** Big backdrop cards, one per page; a tap opens the title. */
@Composable
fun HeroCarousel(items: List<CatalogTitle>, onOpen: (CatalogTitle) -> Unit) {
    // The page count comes from a lambda over items.size; the dots below repeat the same count.
    val pager = rememberPagerState { items.size }
    Column(Modifier.padding(top = 8.dp)) {
        HorizontalPager(pager, contentPadding = PaddingValues(horizontal = 18.dp), pageSpacing = 10.dp) { page ->
            val t = items[page]
            Box(
                Modifier.fillMaxWidth().height(230.dp).clip(RoundedCornerShape(20.dp)).background(Surface1)
                    .clickable(onClick = OpenTitleAction(onOpen, t)),
            ) {
                // Falls back to the poster when the backdrop is blank.
                AsyncImage(
                    model = t.backdrop.ifBlank { t.poster }, contentDescription = t.title,
                    modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop,
                )
                // From 35 % of the height down, the gradient darkens toward Bg0 at 92 % opacity
                // behind the text at the bottom.
                Box(Modifier.matchParentSize().background(Brush.verticalGradient(0.35f to Color.Transparent, 1f to Bg0.copy(0.92f))))
                Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                    Text(
                        if (t.isTv) "SERIES" else "FEATURED", color = VioletLight, fontSize = 9.sp,
                        fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp,
                    )
                    Text(t.title, color = Ink1, fontSize = 26.sp, fontFamily = TitleSerif, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The overview is skipped when blank and capped at two lines.
                    if (t.overview.isNotBlank()) Text(
                        t.overview, color = Ink2, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Page dots: the current page is an 18 by 6 dp violet pill and the rest are 6 dp circles
        // in half-opaque Ink3, so with three items on the second page the row reads small, wide,
        // small.
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Center) {
            repeat(items.size) { i ->
                Box(
                    Modifier.padding(horizontal = 3.dp).size(if (i == pager.currentPage) 18.dp else 6.dp, 6.dp)
                        .clip(CircleShape).background(if (i == pager.currentPage) Violet else Ink3.copy(0.5f)),
                )
            }
        }
    }
}

/** The continue-watching rail: a tap resumes the entry in the player, the close button removes it. */
@Composable
fun ContinueRail(items: List<ProgressItem>, ctx: Context, onRemove: (ProgressItem) -> Unit) {
    Column(Modifier.padding(top = 22.dp)) {
        Text("PICK UP WHERE YOU LEFT OFF", Modifier.padding(horizontal = 18.dp), color = VioletLight, fontSize = 9.sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
        Text("Continue watching", Modifier.padding(start = 18.dp, end = 18.dp, top = 3.dp, bottom = 10.dp), color = Ink1,
            fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cards are keyed by media type and tmdbId, and all share one content type.
            items(
                count = items.size,
                key = ContinueRailKeyFn({ (it as ProgressItem).let { p -> "${p.mediaType}:${p.tmdbId}" } }, items),
                contentType = ContinueRailContentTypeFn(ContinueRailNullContentType, items),
            ) { i -> ContinueCard(items[i], ctx, onRemove) }
        }
    }
}

@Composable
private fun ContinueCard(item: ProgressItem, ctx: Context, onRemove: (ProgressItem) -> Unit) {
    // Starts from the backdrop, else the poster, else an empty string, and restarts for a new
    // item; continueArtProduce may replace it, and the play action reads the same state.
    val art = produceState(item.backdrop.orEmpty().ifBlank { item.poster.orEmpty() }, item) { continueArtProduce(this, item) }
    Box(Modifier.width(220.dp)) {
        Column(Modifier.clickable(onClick = ContinueRailPlayAction(item, ctx, art))) {
            AsyncImage(
                model = art.value, contentDescription = item.title,
                modifier = Modifier.width(220.dp).height(124.dp).clip(RoundedCornerShape(12.dp)).background(Surface1),
                contentScale = ContentScale.Crop,
            )
            // The bar is drawn only for a positive duration, which also keeps the division below
            // from running on zero.
            if (item.durationSec > 0) Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(3.dp).clip(CircleShape).background(Surface1)) {
                // The width is position over duration, clamped to 0..1: 1800 of 3600 seconds fills
                // half, and a position past the end fills it all.
                Box(Modifier.fillMaxWidth((item.positionSec.toFloat() / item.durationSec).coerceIn(0f, 1f)).height(3.dp).background(Violet))
            }
            Spacer(Modifier.height(6.dp))
            Text(item.title.orEmpty(), color = Ink1, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Season and episode show only when both are present.
            if (item.season != null && item.episode != null) Text("S${item.season} · E${item.episode}", color = Ink3, fontSize = 11.sp)
        }
        // Drawn after the Column, so it sits over the art's top end corner and takes its own taps
        // instead of the play action.
        Box(
            Modifier.align(Alignment.TopEnd).padding(6.dp).size(28.dp).clip(CircleShape).background(Color.Black.copy(0.55f))
                .clickable(onClick = ContinueRailRemoveAction(item, onRemove)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.Close, "Remove", Modifier.size(16.dp), tint = Ink1) }
    }
}

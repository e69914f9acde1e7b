/*
 * Loads a title's details and watchlist membership on the IO dispatcher, then renders the header,
 * actions, the TV season picker with its episodes, and recommendations in a single lazy list. The
 * season is local state, so picking a season reruns the details load while the previous details
 * stay on screen. Every play action goes through play, which packs the id, type, season, episode
 * and display fields into extras for PlayerActivity. ShareRow sends plain text through the system
 * chooser, and EpisodeRow draws one tappable episode.
 */
package site.movi47.app.ui

import android.content.Context
import android.content.Intent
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.EpisodeRef
import site.movi47.app.data.TitleDetails
import site.movi47.app.player.PlayerActivity

/**
 * Detail page: header, actions, season picker & episode list (TV), and
 * recommendations. Play opens the player.
 */
@Composable
fun DetailScreen(id: Int, type: String, onBack: () -> Unit, onOpen: (CatalogTitle) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val details = remember { mutableStateOf<TitleDetails?>(null) }
    // Starts at season 1. A season pill replaces it, which restarts the details effect keyed on
    // season.
    val season = remember { mutableIntStateOf(1) }
    var loading by remember { mutableStateOf(true) }
    // Set to true when the loaded watchlist holds an entry whose idInt equals id, then handed to
    // the actions.
    val onList = remember { mutableStateOf(false) }

    // Keyed only on id, so membership is checked once per title and not again on a season change.
    // Any exception silently leaves onList false.
    LaunchedEffect(id) {
        try { val l = withContext(Dispatchers.IO) { loadWatchlist() }; onList.value = l.any { it.idInt == id } } catch (_: Exception) {}
    }
    LaunchedEffect(id, type, season.intValue) {
        // The spinner shows only when nothing is loaded yet. On the first open details is null, so
        // loading becomes true. When switching from season 1 to 2, details is non-null, so loading
        // stays false and the old content remains visible.
        loading = details.value == null
        // A failed load keeps the previous details. The finally block always clears loading, so a
        // null result shows "Not found" instead of spinning forever.
        try { details.value = withContext(Dispatchers.IO) { fetchDetails(id, type, season) } } catch (_: Exception) {} finally { loading = false }
    }

    val d = details.value
    // Returns early, so only the spinner or the message is emitted until details exist.
    if (d == null) {
        Box(Modifier.fillMaxSize().background(Bg0), contentAlignment = Alignment.Center) {
            if (loading) CircularProgressIndicator(color = Violet) else Text("Not found", color = Ink2)
        }
        return
    }
    // The actions and episode rows read the shown details through a non-null state.
    val shown = remember(d) { mutableStateOf(d) }
    // Back from the player or the background, the title is loaded again.
    LifecycleEffect(LocalLifecycleOwner.current, DetailRefreshAction(scope, details, id, type, d))

    LazyColumn(modifier = Modifier.fillMaxSize().background(Bg0), contentPadding = PaddingValues(bottom = 36.dp)) {

        item { DetailHeader(d, onBack) }

        item { DetailActions(d, context, id, type, scope, season, shown, onList) }

        // TV: season picker + episode list
        if (d.isTv && d.seasons.isNotEmpty()) {
            item { SeasonsSection(d, season)(this) }
            // Rows come from the details loaded for the current season value, keyed by episode
            // number. Tapping a row plays that episode number within the currently selected season.
            items(
                count = d.episodes.size,
                key = DetailItemKey({ (it as EpisodeRef).number }, d.episodes),
                contentType = DetailItemContentType(NullItemContentType, d.episodes),
            ) { i -> EpisodeItemContent(d.episodes, d, context, id, type, shown, season)(this, i) }
        }

        // Recommendations
        if (d.recommendations.isNotEmpty()) {
            item { RecommendationsSection(d, onOpen)(this) }
        }
    }
}

/**
 * The extras use -1 as the marker for an absent value. A movie gets season -1 and episode -1,
 * while tv with season 2 and episode 5 sends 2 and 5.
 */
internal fun play(ctx: Context, d: TitleDetails, id: Int, type: String, season: Int, episode: Int?) {
    val i = Intent(ctx, PlayerActivity::class.java).apply {
        putExtra("id", id); putExtra("type", type)
        putExtra("season", if (type == "tv") season else -1)
        putExtra("episode", episode ?: -1)
        putExtra("title", d.title)
        // Prefers the backdrop and falls back to the poster only when the backdrop is blank.
        putExtra("poster", d.backdrop.ifBlank { d.poster })
        putExtra("year", d.year); putExtra("runtime", d.runtime)
    }
    ctx.startActivity(i)
}

// Plays with the shown details and the selected season.
internal fun play(ctx: Context, detailState: MutableState<TitleDetails>, id: Int, type: String, season: MutableIntState, episode: Int?) {
    play(ctx, detailState.value, id, type, season.intValue, episode)
}

@Composable
internal fun ShareRow(text: String) {
    val ctx = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Share, null, tint = Ink3, modifier = Modifier.size(15.dp))
            Spacer(Modifier.width(6.dp))
            Text("SHARE", color = Ink3, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        }
        Box(modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Surface1)
            .clickable {
                // Builds a plain-text send intent with the given text interpolated into the
                // message.
                val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "Watch $text on StreamBox — https://streambox.example") }
                // Wrapping the intent in a chooser makes the user pick the target app on every
                // share.
                ctx.startActivity(Intent.createChooser(send, "Share"))
            }.padding(horizontal = 16.dp, vertical = 9.dp)) { Text("Share link", color = Ink1, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
internal fun EpisodeRow(ep: EpisodeRef, d: TitleDetails, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Zero-pads to two digits, so episode 7 shows as "07". The fixed 28dp width keeps the rows
        // aligned.
        Text("%02d".format(ep.number), color = Ink3, fontSize = 13.sp, modifier = Modifier.width(28.dp))
        // Uses the show's backdrop when the episode has no still.
        AsyncImage(model = ep.still.ifBlank { d.backdrop }, contentDescription = ep.title,
            modifier = Modifier.width(116.dp).height(66.dp).clip(RoundedCornerShape(9.dp)).background(Surface1),
            contentScale = ContentScale.Crop)
        Spacer(Modifier.width(11.dp))
        // Weight 1 takes the remaining width, which pins the play icon to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // A blank title falls back to the number, for example "Episode 7".
            Text(ep.title.ifBlank { "Episode ${ep.number}" }, color = Ink1, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The duration line appears only when the value is positive. A value of 45 reads
            // "45m", and zero hides the line.
            if (ep.duration > 0) Text("${ep.duration}m", color = Ink3, fontSize = 11.sp)
        }
        Icon(Icons.Rounded.PlayArrow, "Play", tint = Ink2, modifier = Modifier.size(22.dp))
    }
}

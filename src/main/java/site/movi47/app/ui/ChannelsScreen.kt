/*
 * Lets the user browse a channel's titles: a row of channel chips and a Movies/Series toggle sit
 * above a paged grid. The picked channel index and the type string are saved across recreation,
 * and together they decide what the grid's load lambda asks Net.api.channel for, one page at a
 * time. The chips and toggle are passed as PagedGrid's trailing content, and a line naming the
 * channel is supplied as its empty content.
 */
package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.Net

/** The channels on offer; the slugs are those the backend's channel catalog serves. */
internal val CHANNELS = listOf(
    Channel("aurora", "Aurora", 0xFF7C3AED, ""),
    Channel("bluebird", "Bluebird", 0xFF2563EB, ""),
    Channel("cascade", "Cascade", 0xFF0D9488, ""),
    Channel("driftwood", "Driftwood", 0xFFB45309, ""),
    Channel("ember", "Ember", 0xFFDC2626, ""),
    Channel("foxglove", "Foxglove", 0xFFDB2777, ""),
)

/** Channels: pick a channel and movies or series; its titles page in as the grid scrolls. */
@Composable
fun ChannelsScreen(topPad: Dp, open: (CatalogTitle) -> Unit) {
    // picked indexes CHANNELS and starts at the first entry; it is only set from indexOf on a
    // listed entry, so CHANNELS[picked] stays in range.
    var picked by rememberSaveable { mutableIntStateOf(0) }
    // Either "movie" or "tv", the strings the two pills write and the load call sends.
    var type by rememberSaveable { mutableStateOf("movie") }
    val channel = CHANNELS[picked]
    // The first argument pairs channel and type, so it differs whenever either changes; load reads
    // the same channel and type from this composition.
    PagedGrid(
        channel to type, topPad, open,
        load = { page -> Net.api.channel(channel.slug, channel.region, type, page).let { it.items to it.totalPages } },
        empty = { Text("Nothing on ${channel.name} yet.", Modifier.padding(24.dp), color = Ink3, fontSize = 13.sp) },
    ) {
        Column {
            ScreenTitle("LIVE TV", "Channels", null)
            Spacer(Modifier.height(12.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Chips are keyed by slug, so slugs must be unique in CHANNELS.
                items(CHANNELS, key = { it.slug }) { ch ->
                    val selected = ch == channel
                    // Unselected chips still get a 1dp border, only transparent, so every chip
                    // keeps the same size when the selection moves.
                    Row(
                        Modifier.clip(RoundedCornerShape(14.dp)).background(if (selected) Color(ch.color).copy(0.28f) else Surface1)
                            .border(1.dp, if (selected) Color(ch.color) else Color.Transparent, RoundedCornerShape(14.dp))
                            .clickable { picked = CHANNELS.indexOf(ch) }.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(22.dp).clip(RoundedCornerShape(7.dp)).background(Color(ch.color)), contentAlignment = Alignment.Center) {
                            // take(1) gives the first character, or an empty badge for an empty
                            // name rather than an exception.
                            Text(ch.name.take(1), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        Text(ch.name, Modifier.padding(start = 8.dp), color = if (selected) Ink1 else Ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pill("Movies", type == "movie") { type = "movie" }
                Pill("Series", type == "tv") { type = "tv" }
            }
        }
    }
}

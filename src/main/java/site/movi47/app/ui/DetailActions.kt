/*
 * Renders the action area of a title's detail screen: the overview text, a play button, a
 * watchlist toggle, a share row and up to four genre chips. The caller owns every state holder.
 * The season holder supplies the play label and is passed on to play, and savedState drives the
 * list button's label and icon. Tapping the list button flips savedState at once and only then
 * launches updateWatchlist in the caller's scope, so the UI changes before that call finishes. The
 * two private pill buttons share one layout and differ only in fill and text colour.
 */
package site.movi47.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import site.movi47.app.data.TitleDetails

@Composable
internal fun DetailActions(details: TitleDetails, context: Context, id: Int, type: String, scope: CoroutineScope, season: MutableIntState, detailState: MutableState<TitleDetails>, savedState: MutableState<Boolean>) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp)
    ) {
        // A blank overview (empty or whitespace) skips both the text and its spacer, so no gap is
        // left above the buttons.
        if (details.overview.isNotBlank()) {
            Text(details.overview, color = Ink2, fontSize = 13.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(18.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Reading the season state here ties the label to it, so season 2 shows "Play S2E1"
            // and the label recomposes when the season changes.
            PrimaryButton(
                label = if (details.isTv) "Play S${readSeason(season)}E1" else "Play film",
                icon = Icons.Rounded.PlayArrow,
            ) {
                // The episode is 1 for TV and null for films, and the season goes in as the state
                // holder rather than its current value.
                play(
                    context,
                    detailState,
                    id,
                    type,
                    season,
                    if (details.isTv) 1 else null
                )
            }
            Spacer(Modifier.width(11.dp))
            // Read once per composition so the label and the icon always agree.
            val saved = readSaved(savedState)
            GlassButton(
                label = if (saved) "In my list" else "My list",
                icon = if (saved) Icons.Rounded.Check else Icons.Rounded.Add,
            ) {
                // Toggle locally right away, then persist in the background.
                val next = !readSaved(savedState)
                setSaved(savedState, next)
                // next is captured as a plain value, so the background call writes the choice made
                // at this click even if the state flips again first.
                scope.launch {
                    updateWatchlist(next, id, type, details)
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        ShareRow(details.title)
        if (details.genres.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            Text("GENRES", color = Ink3, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the first four genres are shown, since this Row neither wraps nor scrolls.
                details.genres.take(4).forEach { genre ->
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Surface1)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    ) { Text(genre, color = Ink2, fontSize = 12.sp) }
                }
            }
        }
    }
}

/**
 * Thin accessors keep the composable's reads and writes of the state holders in one place.
 */
private fun readSeason(season: MutableIntState): Int = season.intValue

private fun readSaved(savedState: MutableState<Boolean>): Boolean = savedState.value

private fun setSaved(savedState: MutableState<Boolean>, next: Boolean) {
    savedState.value = next
}

// Filled call to action: the CTA gradient with white text.
@Composable
private fun PrimaryButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and the ripple follow the pill shape,
    // and padding comes after clickable so the padded area is tappable too.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(CtaGradient).clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative, because the label text already
        // names the action.
        Icon(icon, null, tint = Color.White, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

// Secondary action on a translucent fill.
@Composable
private fun GlassButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    // A 10% white fill gives a translucent pill over the dark surface.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Color.White.copy(alpha = 0.1f)).clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Ink1, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = Ink1, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

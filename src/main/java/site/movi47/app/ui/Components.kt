/*
 * Holds the shared pieces the screens are built from: a heading with an optional back button, a
 * toggle pill, a stat tile, an empty-list placeholder, and a horizontal rail of poster cards. None
 * keeps state of its own; taps go straight to the lambdas passed in, and colours and fonts come
 * from shared constants. The rail hands keys, content types and item drawing to helper objects,
 * and each poster card opens its title through OpenTitleAction.
 */
package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import site.movi47.app.data.CatalogTitle

/** Screen heading: eyebrow over a serif title, with a back button when [onBack] is given. */
@Composable
fun ScreenTitle(eyebrow: String, title: String, onBack: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Without onBack neither the button nor its 13dp gap is drawn, so the heading text starts
        // at the left edge.
        if (onBack != null) {
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(0.06f))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.ArrowBack, "Back", Modifier.size(20.dp), tint = Ink1) }
            Spacer(Modifier.width(13.dp))
        }
        Column {
            Text(eyebrow, color = VioletLight, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
            Spacer(Modifier.height(3.dp))
            Text(title, color = Ink1, fontSize = 26.sp, fontFamily = TitleSerif)
        }
    }
}

/** A rounded toggle chip; the selected one is filled violet. */
@Composable
fun Pill(label: String, selected: Boolean, onClick: () -> Unit) {
    // 999dp corners exceed half of any chip height, so both ends come out fully round.
    Box(
        Modifier.clip(RoundedCornerShape(999.dp)).background(if (selected) Violet else Surface1)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 9.dp),
    ) { Text(label, color = if (selected) Color.White else Ink2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
}

/** A figure with its caption, in a surface tile. */
@Composable
fun StatChip(value: String, label: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a width or weight it sets sizes the tile from outside,
    // with clip, fill and padding applied inside it.
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(Surface1).padding(horizontal = 14.dp, vertical = 12.dp)) {
        Text(value, color = Ink1, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = Ink3, fontSize = 11.sp)
    }
}

/** Icon, title and hint shown where a list has nothing. */
@Composable
fun EmptyState(icon: ImageVector, title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A 64dp tile in a 14 percent violet tint behind a 28dp icon.
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(Violet.copy(0.14f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(28.dp), tint = VioletLight)
        }
        Spacer(Modifier.height(16.dp))
        Text(title, color = Ink1, fontSize = 18.sp, fontFamily = TitleSerif)
        Spacer(Modifier.height(7.dp))
        Text(body, color = Ink3, fontSize = 12.5.sp, lineHeight = 18.sp, textAlign = TextAlign.Center)
    }
}

/** A titled horizontal row of posters. */
@Composable
fun Rail(eyebrow: String, title: String, items: List<CatalogTitle>, onOpen: (CatalogTitle) -> Unit) {
    Column(Modifier.padding(top = 22.dp)) {
        // The eyebrow is uppercased here, so "trending" shows as "TRENDING"; ScreenTitle prints
        // its eyebrow as given.
        Text(eyebrow.uppercase(), Modifier.padding(horizontal = 18.dp), color = VioletLight, fontSize = 9.sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
        Text(title, Modifier.padding(start = 18.dp, end = 18.dp, top = 3.dp, bottom = 10.dp), color = Ink1,
            fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items are laid out by count. Keys join media type and id, so two titles sharing an
            // id but not a media type stay apart; keys must be unique within a lazy row, so each
            // such pair may appear only once in items.
            items(
                count = items.size,
                key = RailKeyLambda({ "${it.mediaType}:${it.id}" }, items),
                contentType = RailContentTypeLambda(RailNullContentType, items),
                itemContent = { RailItemContent(items, onOpen)(this, it) },
            )
        }
    }
}

/** Poster with its title under it; a tap opens the title. */
@Composable
fun PosterCard(title: CatalogTitle, onOpen: (CatalogTitle) -> Unit) {
    // The whole column takes the tap, caption included.
    Column(Modifier.width(118.dp).clickable(onClick = OpenTitleAction(onOpen, title))) {
        // Crop fills the 118 by 172 box, trimming edges when the poster's ratio differs; the
        // Surface1 fill shows until an image is drawn.
        AsyncImage(
            model = title.poster, contentDescription = title.title,
            modifier = Modifier.width(118.dp).height(172.dp).clip(RoundedCornerShape(12.dp)).background(Surface1),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(6.dp))
        // Long titles keep to one line and end in an ellipsis.
        Text(title.title, color = Ink1, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank year is left out with no space in its place.
        if (title.year.isNotBlank()) Text(title.year, color = Ink3, fontSize = 11.sp)
    }
}

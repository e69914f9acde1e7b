/*
 * Draws the 560dp hero block at the top of a title's detail list. The block has a cropped
 * backdrop, a gradient over it, a round back button that calls onBack, and a bottom-aligned column
 * with a label, the uppercase title and a row of meta chips. Children of the Box are layered in
 * call order, so the gradient covers the image and the button and text sit above both.
 * DetailHeader builds six chips from the details and hands them to MetaRow, which styles each chip
 * by its kind.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import site.movi47.app.data.TitleDetails

// Header item of the detail list: backdrop, back button, title and meta chips.
@Composable
fun LazyItemScope.DetailHeader(det: TitleDetails, onBack: () -> Unit) {
    // The height is fixed, and the image and gradient use matchParentSize so they fill it exactly.
    // The button and the text column are pinned to corners by align.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(560.dp),
    ) {
        // A blank backdrop, meaning empty or only whitespace, falls back to the poster. Crop fills
        // the whole box and trims whatever overflows it.
        AsyncImage(
            model = det.backdrop.ifBlank { det.poster },
            contentDescription = det.title,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // Four-stop gradient: dim top, transparent mid, background colour at the bottom.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.0f to Color.Black.copy(alpha = 0.45f),
                        0.40f to Color.Transparent,
                        0.72f to Bg0.copy(alpha = 0.9f),
                        1.0f to Bg0,
                    ),
                ),
        )
        // 42dp circle back button — pinned below the status bar.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(12.dp)
                .size(42.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            // The 22dp icon is centred in the 42dp circle by contentAlignment, which leaves 10dp
            // on every side.
            Icon(
                Icons.Rounded.ArrowBack,
                contentDescription = "Back",
                tint = Ink1,
                modifier = Modifier.size(22.dp),
            )
        }
        // Because the column is anchored bottom-left, a longer title grows it upward over the
        // backdrop. The lower gradient stops, at 0.9 alpha and then fully opaque, give the text a
        // Bg0 base.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 18.dp, end = 18.dp, bottom = 16.dp),
        ) {
            // Only isTv decides the label; every title that is not a series gets the feature
            // wording.
            Text(
                text = if (det.isTv) "MOVI47 · ORIGINAL SERIES" else "MOVI47 · FEATURE PRESENTATION",
                color = Ink3,
                fontSize = 10.sp,
                fontWeight = FontWeight.W700,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Line height equals font size, so wrapped lines stack tightly, and three lines take
            // 132sp. A title longer than three lines is cut with an ellipsis.
            Text(
                text = det.title.uppercase(),
                color = Ink1,
                fontSize = 44.sp,
                lineHeight = 44.sp,
                fontFamily = TitleSerif,
                fontWeight = FontWeight.W400,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(12.dp))
            // A blank year becomes a dash, so this chip never shows empty text.
            val yr = det.year.ifBlank { "—" }
            // For a series the count is clamped to at least 1, so an empty seasons list reads "1
            // seasons" and two seasons read "2 seasons". The runtime appears as given, so 118
            // shows as "118 min" and 0 as "0 min".
            val runtime = if (det.isTv) "${det.seasons.size.coerceAtLeast(1)} seasons"
            else "${det.runtime} min"
            // Array order is the left-to-right display order. The first three chips come from the
            // details, and the last three are the same fixed text for every title.
            MetaRow(
                arrayOf(
                    MetaChip("${det.score} match", kind = ChipKind.Match),
                    MetaChip(yr, kind = ChipKind.Plain),
                    MetaChip(runtime, kind = ChipKind.Plain),
                    MetaChip("4K UHD", kind = ChipKind.Boxed),
                    MetaChip("HDR", kind = ChipKind.Boxed),
                    MetaChip("16+", kind = ChipKind.Boxed),
                ),
            )
        }
    }
}

// One row of meta chips: Match in violet, Plain in Ink2, Boxed in a small outlined box.
@Composable
private fun MetaRow(chips: Array<MetaChip>) {
    // spacedBy puts 10dp only between neighbours, so six chips get five gaps, 50dp in all.
    // CenterVertically lines up the 13sp and 10sp texts.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        chips.forEach { chip ->
            when (chip.kind) {
                ChipKind.Match -> Text(chip.text, color = Violet, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                ChipKind.Plain -> Text(chip.text, color = Ink2, fontSize = 13.sp)
                // The border is applied before the padding, so the 1dp outline surrounds the 5dp
                // by 1dp inset instead of touching the glyphs.
                ChipKind.Boxed -> Text(
                    chip.text,
                    color = Ink2,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .border(1.dp, Ink3, RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
        }
    }
}

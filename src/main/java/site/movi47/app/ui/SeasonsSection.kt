/*
 * Draws a lazy-list item with a heading over a row of season chips. The chip whose number equals
 * seasonState is drawn in the selected style. Tapping a chip hands that season and the shared
 * state to SeasonSelectLambda. Because seasonState is Compose state read during composition, a
 * change to it redraws the chips with the new selection.
 */
package site.movi47.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import site.movi47.app.data.SeasonRef
import site.movi47.app.data.TitleDetails

internal class SeasonsSection(
    private val det: TitleDetails,
    private val seasonState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(Modifier.padding(top = 24.dp)) {
            Text(
                "Seasons & episodes",
                Modifier.padding(start = 18.dp, bottom = 10.dp),
                color = Ink1,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // A horizontally scrolling lazy row nested inside the outer list's item, so it
            // composes only the chips near the visible area.
            androidx.compose.foundation.lazy.LazyRow(
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    horizontal = 18.dp,
                ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Season numbers must be unique in det.seasons, because a LazyRow rejects
                // duplicate keys.
                val seasons = det.seasons
                // Items are keyed by season number. Because `NullItemContentType` gives every chip the
                // same null content type, all chips share one type. An empty `det.seasons` still
                // shows the heading with no chips.
                items(
                    count = seasons.size,
                    key = SeasonsItemKey({ (it as SeasonRef).number }, seasons),
                    contentType = SeasonsItemContentType(NullItemContentType, seasons),
                ) { index ->
                    val ref = seasons[index]
                    // Exactly one chip is highlighted only if seasonState holds a number present
                    // in det.seasons; otherwise none is.
                    val isSelected = ref.number == seasonState.intValue
                    val title = "Season ${ref.number}"
                    // Clip comes before background, so the fill follows the pill shape, and the
                    // 999.dp radius is larger than half the chip's height, so both ends are fully
                    // round. Padding comes after clickable, so taps on the padding also select.
                    Box(
                        Modifier.clip(RoundedCornerShape(999.dp)).background(if (isSelected) Violet else Surface1).clickable(onClick = SeasonSelectLambda(ref, seasonState)).padding(horizontal = 16.dp, vertical = 9.dp),
                    ) {
                        // Selected chips get white text on Violet; others get Ink2 on Surface1.
                        Text(
                            title,
                            color = if (isSelected) androidx.compose.ui.graphics.Color.White else Ink2,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

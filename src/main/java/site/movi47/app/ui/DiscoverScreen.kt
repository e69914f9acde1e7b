/*
 * Searches the catalog as the user types and, while the field is blank, lists categories to
 * browse. The query text is saved across recreation. The results list and the failure flag are
 * plain remembered state. A LaunchedEffect keyed on the trimmed query resets them, waits 300 ms,
 * then fills them by calling searchTitles on Dispatchers.IO. Typing cancels and restarts that
 * effect. Below the title and the field, the list then shows exactly one of these: categories, an
 * error, a searching note, a no-match item or SearchRow entries.
 */
package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import site.movi47.app.data.CatalogTitle

/** Categories offered while the search field is blank: slug for the API, label to show. */
private val CATEGORIES = listOf(
    "trending" to "Trending", "top-rated" to "Top rated", "action" to "Action", "comedy" to "Comedy",
    "drama" to "Drama", "sci-fi" to "Sci-Fi", "horror" to "Horror", "thriller" to "Thriller",
    "animation" to "Animation", "romance" to "Romance",
)

/** Discover: a search field over the catalog; while it is blank, the categories to browse. */
@Composable
fun DiscoverScreen(topPad: Dp, open: (CatalogTitle) -> Unit, onCategory: (slug: String, label: String) -> Unit) {
    // Saveable, so the text survives recreation; results and failed are not, and the effect below
    // runs again for the restored query.
    val query = rememberSaveable { mutableStateOf("") }
    // Results of the current query; null while it is being searched.
    var results by remember { mutableStateOf<List<CatalogTitle>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on the trimmed text, so edits that only add or drop outer spaces keep the running
    // search: going from "star" to "star " neither resets the results nor sends a new request.
    LaunchedEffect(query.value.trim()) {
        // Clearing the old results shows "Searching…" during the pause and the request, and
        // clearing failed stops an earlier error from hiding the new search.
        results = null
        failed = false
        val q = query.value.trim()
        // A blank query stops here with results still null; the list shows the categories anyway,
        // since its blank check comes first.
        if (q.isEmpty()) return@LaunchedEffect
        // Typing restarts this effect, so only a pause of 300 ms sends the query.
        delay(300)
        try {
            results = withContext(Dispatchers.IO) { searchTitles(q).items }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a restart by typing, or leaving the screen, is not
            // turned into a failure message.
            throw e
        } catch (_: Exception) {
            // results stays null, so this flag alone decides between the error and "Searching…".
            failed = true
        }
    }

    LazyColumn(
        Modifier.fillMaxSize().background(Bg0),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = topPad, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { ScreenTitle("FIND SOMETHING", "Discover", null) }
        item {
            TextField(
                query.value, { query.value = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("Search titles") },
                leadingIcon = { Icon(Icons.Rounded.Search, null, tint = Ink3) },
                singleLine = true, shape = RoundedCornerShape(14.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Surface1, unfocusedContainerColor = Surface1, focusedTextColor = Ink1,
                    unfocusedTextColor = Ink1, cursorColor = Violet, focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent, focusedPlaceholderColor = Ink3, unfocusedPlaceholderColor = Ink3,
                ),
            )
        }
        // Copied to a local val so the null check below smart-casts it; the delegated property
        // itself can't be smart-cast.
        val found = results
        // Order matters: a blank field shows categories whatever the search state, and a failure
        // wins over the searching note.
        when {
            // Each slug is unique in CATEGORIES, so it serves as the item key; a tap passes both
            // slug and label to onCategory.
            query.value.isBlank() -> items(CATEGORIES, key = { it.first }) { (slug, label) ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Surface1)
                        .clickable { onCategory(slug, label) }.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, Modifier.weight(1f), color = Ink1, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Icon(Icons.Rounded.ChevronRight, null, tint = Ink3)
                }
            }
            failed -> item { Text("Search failed. Check your connection and try again.", Modifier.padding(16.dp), color = Ink3, fontSize = 13.sp) }
            found == null -> item { Text("Searching…", Modifier.padding(16.dp), color = Ink3, fontSize = 13.sp) }
            // An empty list that arrived without error means no title matched.
            found.isEmpty() -> item { NoMatchesItem(query) }
            else -> items(found, key = { "${it.mediaType}:${it.id}" }, contentType = ItemsDefaultContentType) { t -> SearchRow(t, open) }
        }
    }
}

/**
 * One search hit: a fixed-size cropped poster beside a title line and a year-and-type line; a tap
 * anywhere on the row runs the OpenTitleAction built from open and the title.
 */
@Composable
private fun SearchRow(t: CatalogTitle, open: (CatalogTitle) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = OpenTitleAction(open, t)), verticalAlignment = Alignment.CenterVertically) {
        // The Surface1 background fills the 54 by 78 dp box wherever the poster draws nothing.
        AsyncImage(
            model = t.poster, contentDescription = null,
            modifier = Modifier.width(54.dp).height(78.dp).clip(RoundedCornerShape(10.dp)).background(Surface1),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(t.title, color = Ink1, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            // Blank parts are dropped before joining: year "2019" on a movie gives "2019 · Movie",
            // while a blank year on a series gives just "Series".
            Text(listOf(t.year, if (t.isTv) "Series" else "Movie").filter { it.isNotBlank() }.joinToString(" · "), color = Ink3, fontSize = 11.sp)
        }
    }
}

package site.movi47.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The "no titles match" hint, shown as a list item when the query matched
 * nothing. Shows the trimmed query.
 */
@Composable
fun LazyItemScope.NoMatchesItem(query: MutableState<String>) {
    // Reads query.value during composition, so edits to the state update the text. Spaces are
    // trimmed, so a blank query shows empty quotes.
    Text(
        "No titles match \u201c${query.value.trim()}\u201d. Try fewer words.",
        modifier = Modifier.padding(16.dp),
        color = Ink3,
        fontSize = 13.sp,
    )
}

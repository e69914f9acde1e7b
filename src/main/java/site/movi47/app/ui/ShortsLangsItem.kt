/*
 * Shows a title above a horizontal row of language pills built from SHORT_LANGS. Tapping a pill
 * writes its code into langState, and that same state decides which pill shows as selected.
 */
package site.movi47.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable internal fun LazyGridItemScope.ShortsLangsItem(langState: MutableState<String>) {
    Column {
        ScreenTitle("BINGE IN MINUTES", "ShortsTV", null)
        Spacer(Modifier.height(12.dp))
        // Keys take each pair's first element with !!, so every code in SHORT_LANGS must be
        // non-null and distinct.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every pill gets a null content type and is keyed by its language code.
            items(SHORT_LANGS.size, key = LangItemKey({ (it as Pair<*, *>).first!! }, SHORT_LANGS), contentType = LangItemContentType(NullLambda, SHORT_LANGS)) { i ->
                val (code, label) = SHORT_LANGS[i]
                // Exactly one pill is selected when langState matches a code; if it matches none,
                // no pill is selected.
                Pill(label, langState.value == code) { langState.value = code }
            }
        }
    }
}

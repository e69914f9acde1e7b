/*
 * Renders det.recommendations as a lazy-list item through Rail under fixed labels, and hands
 * onOpen to Rail for selection.
 */
package site.movi47.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.TitleDetails

internal class RecommendationsSection(
    private val det: TitleDetails,
    private val onOpen: (CatalogTitle) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Rail("SAME FREQUENCY", "More like this", det.recommendations, onOpen)
    }
}

/*
 * Turns a season reference into a no-argument click callback that writes that season's number into
 * the shared season state.
 */
package site.movi47.app.ui

import androidx.compose.runtime.MutableIntState
import site.movi47.app.data.SeasonRef

internal class SeasonSelectLambda(private val seasonRef: SeasonRef, private val season: MutableIntState) :
    () -> Unit {
    override fun invoke() {
        setSeason(season, seasonRef.number)
    }
}

private fun setSeason(season: MutableIntState, number: Int) {
    season.intValue = number
}

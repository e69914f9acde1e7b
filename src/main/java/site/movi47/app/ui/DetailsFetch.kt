/*
 * Fetches title details, sending the season from seasonState only when type is "tv" and null
 * otherwise.
 */
package site.movi47.app.ui

import androidx.compose.runtime.MutableIntState
import site.movi47.app.data.Net
import site.movi47.app.data.TitleDetails

suspend fun fetchDetails(id: Int, type: String, seasonState: MutableIntState): TitleDetails =
    Net.api.details(
        id,
        type,
        if (type == "tv") seasonState.intValue else null,
    ).details

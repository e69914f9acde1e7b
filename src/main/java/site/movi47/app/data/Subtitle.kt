/*
 * Serializable subtitle record of URL, language and optional label, each defaulted.
 */
package site.movi47.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Subtitle(
    val url: String = "",
    val lang: String = "",
    val label: String? = null,
)

/*
 * Holds one channel's slug, display name, colour, logo and region.
 */
package site.movi47.app.ui

internal data class Channel(val slug: String, val name: String, val color: Long, val logo: String, val region: String = "IN")

/*
 * Keeps the route patterns registered in the NavHost next to the builders that fill their
 * placeholders with concrete values.
 */
package site.movi47.app.ui

object Routes {
    const val DETAIL = "detail/{id}/{type}"
    const val CATEGORY = "category/{slug}/{label}"
    const val REEL = "reel/{key}/{title}/{total}"

    fun detail(id: Int, type: String) = "detail/$id/$type"
    fun category(slug: String, label: String): String =
        "category/$slug/${java.net.URLEncoder.encode(label, "UTF-8")}"

    fun reel(key: String, title: String, total: Int): String {
        val k = java.net.URLEncoder.encode(key, "UTF-8")
        // A blank title becomes "Short" so this segment is never empty, and URLEncoder turns any
        // spaces into '+'.
        val t = java.net.URLEncoder.encode(title.ifBlank { "Short" }, "UTF-8")
        return "reel/$k/$t/$total"
    }
}

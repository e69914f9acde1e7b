package site.movi47.app.ui

import site.movi47.app.R

/** Maps a social [id] to its bundled brand icon drawable, or null if unknown. */
object SocialIcons {
    /**
     * Matching is exact and case-sensitive, so "X" or "Telegram" give null, which callers must
     * handle.
     */
    fun res(id: String): Int? = when (id) {
        "telegram" -> R.drawable.ic_social_telegram
        "youtube" -> R.drawable.ic_social_youtube
        "reddit" -> R.drawable.ic_social_reddit
        "x" -> R.drawable.ic_social_x
        "instagram" -> R.drawable.ic_social_instagram
        "discord" -> R.drawable.ic_social_discord
        "whatsapp" -> R.drawable.ic_social_whatsapp
        else -> null
    }
}

/*
 * Defines three immutable overlay states; Seek pairs a change with its target.
 */
package site.movi47.app.player

/** HUD overlay feedback. */
sealed interface Hud {
    data class Volume(val v: Float) : Hud

    data class Bright(val v: Float) : Hud

    data class Seek(val delta: Long, val target: Long) : Hud
}

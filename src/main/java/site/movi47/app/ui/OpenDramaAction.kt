/*
 * When invoked with no arguments, calls onOpen with the drama stored at construction.
 */
package site.movi47.app.ui

import site.movi47.app.data.ShortDrama

internal class OpenDramaAction(private val onOpen: (ShortDrama) -> Unit, private val drama: ShortDrama) : () -> Unit {
    override fun invoke() = onOpen(drama)
}

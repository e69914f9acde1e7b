/*
 * Draws the player's server pill from the controller's current stream name, index and stream
 * count, and on click toggles the shared menu state between "servers" and closed while forcing the
 * chrome visible.
 */
package site.movi47.app.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Server pill shown in the player; a click toggles the servers menu and shows the chrome. */
internal class ServerPillContent(
    private val controller: PlayerController,
    private val menu: MutableState<String?>,
    private val chromeVisible: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // A null current stream shows the fallback label "Server".
        val serverName = controller.current?.name ?: "Server"
        ServerPill(
            serverName,
            controller.index,
            controller.streams.size,
            (menu.value == "servers"),
            {
                // Any other menu value, including another menu's name, switches to "servers"; only
                // an open servers menu closes to null.
                menu.value = if (menu.value == "servers") null else "servers"
                // Set on both opening and closing.
                chromeVisible.value = true
            },
        )
    }
}

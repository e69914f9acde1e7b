/*
 * Keeps the signed-in user and a loaded flag as Compose state; refresh() fetches the user on the
 * IO dispatcher and set() assigns one, and both mark loading done.
 */
package site.movi47.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shared observable session state; refresh() loads the current user from the API.
object SessionState {
    var user: SessionUser? by mutableStateOf(null)
        private set
    var loaded by mutableStateOf(false)
        private set

    suspend fun refresh() {
        user = withContext(Dispatchers.IO) { Net.api.session() }
        // This is skipped if session() throws, so both fields keep their prior values.
        loaded = true
    }

    fun set(user: SessionUser?) { this.user = user; loaded = true }
    val isSignedIn get() = user != null
}

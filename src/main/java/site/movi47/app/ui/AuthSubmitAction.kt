package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Action lambda that forwards the captured auth screen state to authScreenAction. */
internal class AuthSubmitAction(
    private val mode: MutableState<String>,
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val onDone: Function0<Unit>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val name: MutableState<String>,
    private val code: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val notice: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Argument order must match authScreenAction. Most parameters are MutableState<String>, so
        // a swap still compiles. The holders themselves are forwarded, so edits made after capture
        // stay visible.
        authScreenAction(
            mode,
            scope,
            email,
            password,
            onDone,
            busy,
            error,
            name,
            code,
            newPassword,
            notice,
        )
    }
}

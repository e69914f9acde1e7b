package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Action lambda that forwards the captured auth screen state to authScreenAction. */
internal class AuthScreenLambda5(
    private val first: MutableState<String>,
    private val scope: CoroutineScope,
    private val second: MutableState<String>,
    private val third: MutableState<String>,
    private val action: Function0<Unit>,
    private val fourth: MutableState<Boolean>,
    private val fifth: MutableState<String?>,
    private val sixth: MutableState<String>,
    private val seventh: MutableState<String>,
    private val eighth: MutableState<String>,
    private val ninth: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Argument order must match authScreenAction. Most parameters are MutableState<String>, so
        // a swap still compiles. The holders themselves are forwarded, so edits made after capture
        // stay visible.
        authScreenAction(
            first,
            scope,
            second,
            third,
            action,
            fourth,
            fifth,
            sixth,
            seventh,
            eighth,
            ninth,
        )
    }
}

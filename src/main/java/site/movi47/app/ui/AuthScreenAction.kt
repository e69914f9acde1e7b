/*
 * Runs one submit of the auth form, branching on the mode read when the coroutine starts. Each
 * step calls a helper on IO: the code-request and verify helpers give null on success or a text to
 * show, and the sign-in helpers give a Boolean. A sent code moves the form on by clearing the code
 * fields, setting notice and writing the next mode; once a verify passes, the action signs in
 * straight away, using the sign-up password or the new one.
 */
package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.movi47.app.data.SessionState

/**
 * Submits the auth form for the current [mode] (a [Mode] name). Each step's server call runs on
 * the IO dispatcher; a signed-in outcome refreshes [SessionState] and calls [onDone], anything else
 * shows the server's text in [error]. [busy] is raised before the launch, so a second tap while a
 * call runs is ignored.
 */
internal fun authScreenAction(
    mode: MutableState<String>,
    scope: CoroutineScope,
    email: MutableState<String>,
    password: MutableState<String>,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    name: MutableState<String>,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    notice: MutableState<String>,
) {
    // busy is raised synchronously before the launch, so a tap that lands before the coroutine
    // starts is already turned away here.
    if (busy.value) return
    busy.value = true
    error.value = null
    // On the main thread, so state and navigation resume there after each IO step.
    scope.launch(Dispatchers.Main.immediate) {
        try {
            when (Mode.valueOf(mode.value)) {
                Mode.SignIn ->
                    if (withContext(Dispatchers.IO) { signInResult(email, password) }) {
                        SessionState.refresh()
                        onDone()
                    } else {
                        error.value = "Wrong e-mail or password"
                    }
                Mode.SignUp -> {
                    val e = withContext(Dispatchers.IO) { signUpRequestError(email, password, name) }
                    if (e == null) {
                        // The code field is emptied before Otp shows, so a code from an earlier
                        // attempt is not sent again.
                        code.value = ""
                        notice.value = "We sent a 6-digit code to ${email.value.trim()}."
                        mode.value = Mode.Otp.name
                    } else {
                        error.value = e
                    }
                }
                Mode.Otp -> {
                    val e = withContext(Dispatchers.IO) { signUpVerifyError(email, code) }
                    when {
                        e != null -> error.value = e
                        // A failed verify keeps the form on Otp so the code can be retyped; only
                        // after it passes is sign-in tried, with the password still held from
                        // SignUp.
                        withContext(Dispatchers.IO) { verifySignIn(email, password) } -> {
                            SessionState.refresh()
                            onDone()
                        }
                        else -> {
                            // Back on SignIn the e-mail and password are still filled in, so one
                            // tap retries.
                            notice.value = ""
                            mode.value = Mode.SignIn.name
                            error.value = "Your account is ready, but signing in failed. Try again."
                        }
                    }
                }
                Mode.Forgot -> {
                    val e = withContext(Dispatchers.IO) { resetRequestError(email) }
                    if (e == null) {
                        code.value = ""
                        newPassword.value = ""
                        notice.value = "We sent a reset code to ${email.value.trim()}."
                        mode.value = Mode.Reset.name
                    } else {
                        error.value = e
                    }
                }
                Mode.Reset -> {
                    val e = withContext(Dispatchers.IO) { resetVerifyError(email, code, newPassword) }
                    when {
                        e != null -> error.value = e
                        // Reset signs in with the new password, not with the value held in
                        // password.
                        withContext(Dispatchers.IO) { resetSignIn(email, newPassword) } -> {
                            SessionState.refresh()
                            onDone()
                        }
                        else -> {
                            notice.value = ""
                            mode.value = Mode.SignIn.name
                            error.value = "Your password is changed, but signing in failed. Try again."
                        }
                    }
                }
            }
        } catch (_: IOException) {
            error.value = "Couldn't reach the server. Try again."
        } finally {
            busy.value = false
        }
    }
}

package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import site.movi47.app.data.Net

/** Signs in after the sign-up code was verified. */
internal suspend fun verifySignIn(
  email: MutableState<String>,
  password: MutableState<String>,
): Boolean =
  Net.api.signIn(email.value.trim(), password.value)

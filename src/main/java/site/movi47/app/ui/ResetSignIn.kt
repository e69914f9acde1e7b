package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import site.movi47.app.data.Net

/** Signs in after a password reset. */
internal suspend fun resetSignIn(
  email: MutableState<String>,
  password: MutableState<String>,
): Boolean =
  Net.api.signIn(email.value.trim(), password.value)

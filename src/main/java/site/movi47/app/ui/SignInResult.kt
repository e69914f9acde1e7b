package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import site.movi47.app.data.Net

/** Signs in with the entered e-mail and password. */
internal suspend fun signInResult(
  email: MutableState<String>,
  password: MutableState<String>,
): Boolean =
  Net.api.signIn(email.value.trim(), password.value)

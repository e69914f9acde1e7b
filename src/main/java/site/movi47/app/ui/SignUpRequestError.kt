package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import site.movi47.app.data.Net

/** Requests a sign-up; a blank name is sent as null. The result is the error, if any. */
internal suspend fun signUpRequestError(
  email: MutableState<String>,
  password: MutableState<String>,
  name: MutableState<String>,
): String? =
  Net.api.signUpRequest(
    email.value.trim(),
    password.value,
    name.value.trim().ifBlank { null },
  )

package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import site.movi47.app.data.Net

/** Verifies the sign-up code; the result is the error, if any. */
internal suspend fun signUpVerifyError(
  email: MutableState<String>,
  code: MutableState<String>,
): String? =
  Net.api.signUpVerify(email.value.trim(), code.value.trim())

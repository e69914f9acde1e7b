package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import site.movi47.app.data.Net

/** Verifies the reset code and sets the new password; the result is the error, if any. */
internal suspend fun resetVerifyError(
  email: MutableState<String>,
  code: MutableState<String>,
  password: MutableState<String>,
): String? =
  Net.api.resetVerify(
    email.value.trim(),
    code.value.trim(),
    password.value,
  )

package site.movi47.app.ui

import androidx.compose.runtime.MutableState
import site.movi47.app.data.Net

/** Requests a password reset; the result is the error, if any. */
internal suspend fun resetRequestError(email: MutableState<String>): String? =
  Net.api.resetRequest(email.value.trim())

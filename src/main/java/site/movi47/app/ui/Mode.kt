package site.movi47.app.ui

/**
 * Five modes; ordinal follows this declaration order.
 */
private enum class Mode { SignIn, SignUp, Otp, Forgot, Reset }

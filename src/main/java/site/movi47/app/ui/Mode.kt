/*
 * Five fixed modes; callers switch over them exhaustively.
 */
package site.movi47.app.ui

internal enum class Mode { SignIn, SignUp, Otp, Forgot, Reset }

/*
 * Builds the account form for five modes, choosing the title, fields, submit label and links from
 * the current one. The mode, every field, the notice and the error live in rememberSaveable
 * holders owned here, and the holders themselves reach authScreenAction through an
 * AuthSubmitAction, so when a request moves the form on by writing the mode, this screen
 * recomposes into the next step. The busy flag is shared the same way and gates both the submit
 * button and the mode links.
 */
package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sign in, sign up with an e-mailed code, and password reset, one [Mode] at a time. The submit
 * button runs [authScreenAction]; [onDone] follows a sign-in.
 */
@Composable
fun AuthScreen(topPad: Dp, onDone: () -> Unit, onBack: () -> Unit) {
    // The mode is kept by name so it survives recreation like the fields.
    val mode = rememberSaveable { mutableStateOf(Mode.SignIn.name) }
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val newPassword = rememberSaveable { mutableStateOf("") }
    val notice = rememberSaveable { mutableStateOf("") }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    // busy is held with plain remember, not rememberSaveable, so after recreation it starts false
    // while the fields keep their text.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Only Mode entry names are ever written to mode, here and in authScreenAction, so valueOf
    // always finds a match.
    val current = Mode.valueOf(mode.value)
    // Does nothing while a request runs, so the mode under a pending call cannot change. It clears
    // error and notice but keeps every typed field; an e-mail entered for sign-in is still there
    // after switching to Forgot.
    val switchTo: (Mode) -> Unit = { m ->
        if (!busy.value) {
            mode.value = m.name
            error.value = null
            notice.value = ""
        }
    }

    Column(
        Modifier.fillMaxSize().background(Bg0).statusBarsPadding().padding(top = topPad)
            .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
    ) {
        ScreenTitle(
            "ACCOUNT",
            when (current) {
                Mode.SignIn -> "Welcome back"
                Mode.SignUp -> "Create account"
                Mode.Otp -> "Check your e-mail"
                Mode.Forgot -> "Reset password"
                Mode.Reset -> "Choose a new password"
            },
            onBack,
        )
        Spacer(Modifier.height(14.dp))
        // notice is "" when there is nothing to say, which hides the text and its spacer.
        if (notice.value.isNotEmpty()) {
            Text(notice.value, color = Ink2, fontSize = 13.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(10.dp))
        }
        // The same holders back every mode, so Otp asks only for the code while the e-mail and
        // password typed in SignUp stay kept for the verify step.
        when (current) {
            Mode.SignIn -> {
                AuthField(email, "E-mail", KeyboardType.Email)
                AuthField(password, "Password", KeyboardType.Password)
            }
            Mode.SignUp -> {
                AuthField(name, "Name (optional)", KeyboardType.Text)
                AuthField(email, "E-mail", KeyboardType.Email)
                AuthField(password, "Password", KeyboardType.Password)
            }
            Mode.Otp -> AuthField(code, "Code", KeyboardType.NumberPassword)
            Mode.Forgot -> AuthField(email, "E-mail", KeyboardType.Email)
            Mode.Reset -> {
                AuthField(code, "Code", KeyboardType.NumberPassword)
                AuthField(newPassword, "New password", KeyboardType.Password)
            }
        }
        // Drawn in the alert colour just above the submit button; authScreenAction clears it at
        // each submit and switchTo on each mode change.
        error.value?.let {
            Text(it, color = Coral, fontSize = 13.sp, modifier = Modifier.padding(bottom = 10.dp))
        }
        Spacer(Modifier.height(6.dp))
        // A fresh AuthSubmitAction is built each recomposition around the same holders. The box
        // stays clickable while busy; the tap still reaches authScreenAction, which returns at
        // once.
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CtaGradient)
                .clickable(
                    onClick = AuthSubmitAction(
                        mode, scope, email, password, onDone, busy, error, name, code, newPassword, notice,
                    ),
                )
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // While busy the spinner replaces the label, so the button shows no mode text until
            // the call ends.
            if (busy.value) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Ink1, strokeWidth = 2.dp)
            } else {
                Text(
                    when (current) {
                        Mode.SignIn -> "Sign in"
                        // SignUp and Forgot both mail a code, so they share a label.
                        Mode.SignUp, Mode.Forgot -> "Send code"
                        Mode.Otp -> "Verify"
                        Mode.Reset -> "Set password"
                    },
                    color = Ink1, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // SignIn offers the ways into sign-up and reset; every other mode offers only the way
        // back, which also leads out of Otp and Reset.
        if (current == Mode.SignIn) {
            AuthLink("Create account") { switchTo(Mode.SignUp) }
            AuthLink("Forgot password?") { switchTo(Mode.Forgot) }
        } else {
            AuthLink("Back to sign in") { switchTo(Mode.SignIn) }
        }
    }
}

/** A labelled text field of the auth form; password types are masked. */
@Composable
private fun AuthField(state: MutableState<String>, label: String, type: KeyboardType) {
    // Autocorrect is off for both password types and for e-mail. The mask is applied only for
    // KeyboardType.Password, so a code typed with NumberPassword shows its digits.
    val secret = type == KeyboardType.Password || type == KeyboardType.NumberPassword
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type, autoCorrectEnabled = !secret && type != KeyboardType.Email),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Violet, unfocusedBorderColor = Surface1, focusedLabelColor = VioletLight,
            unfocusedLabelColor = Ink3, cursorColor = VioletLight, focusedTextColor = Ink1, unfocusedTextColor = Ink1,
        ),
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
    )
}

/** A text link that switches the auth mode. */
@Composable
private fun AuthLink(label: String, onClick: () -> Unit) {
    // clip comes before clickable so the ripple keeps the rounded shape, and the padding after
    // clickable widens the area that takes the tap.
    Text(
        label, color = VioletLight, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 8.dp, horizontal = 4.dp),
    )
}

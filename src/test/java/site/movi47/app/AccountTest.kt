package site.movi47.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.movi47.app.data.Net
import site.movi47.app.data.SessionState

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    val server = StubServer()
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(rule)

    /** Waits until [text] is on screen once (the screen it leaves has gone), then taps it. */
    private fun tap(text: String) {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText(text).performClick()
    }

    private fun openSignIn() {
        tap("Account")
        tap("Sign in")
        rule.waitForText("Welcome back")
    }

    @Test
    fun signUpWithTheMailedCodeShowsTheUserAndSignOutEndsTheSession() {
        openSignIn()
        tap("Create account")
        rule.onNodeWithText("Name (optional)").performTextInput("Ada Lane")
        rule.onNodeWithText("E-mail").performTextInput("ada@example.com")
        rule.onNodeWithText("Password").performTextInput("secret-1")
        tap("Send code")
        rule.waitForText("Check your e-mail")
        rule.onNodeWithText("Code").performTextInput(server.code("otp", "ada@example.com"))
        tap("Verify")
        rule.waitForText("ada@example.com")
        rule.onNodeWithText("Ada Lane").assertExists()
        tap("Sign out")
        rule.waitForText("Sign in")
        assertNull(Net.api.session())
    }

    @Test
    fun aWrongPasswordShowsAnErrorAndTheRightOneSignsIn() {
        openSignIn()
        rule.onNodeWithText("E-mail").performTextInput("demo@movi47.test")
        rule.onNodeWithText("Password").performTextInput("not-it")
        tap("Sign in")
        rule.waitForText("Wrong e-mail or password")
        assertNull(SessionState.user)
        rule.onNodeWithText("Password").performTextReplacement("demo1234")
        tap("Sign in")
        rule.waitForText("Demo Viewer")
    }
}

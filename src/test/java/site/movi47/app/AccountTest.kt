/*
 * Runs the main activity under Robolectric against StubServer to test account flows: sign-up
 * confirmed by an e-mailed code, sign-out, and a wrong password followed by the right one. The
 * rule chain starts WorkManagerRule first, then the server, then the compose rule. The server
 * therefore sets its base-URL property before the activity launches and clears it only after the
 * activity is gone. Each test checks the screen and also the persisted state: the session cookie
 * in CookieManager, Net.api.session() and SessionState.user.
 */
package site.movi47.app

import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
    /**
     * Not a rule by itself; it runs only because the chain below wraps it.
     */
    val server = StubServer()
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Outer rules start first and finish last, so the activity always runs while the server is up.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(WorkManagerRule()).around(server).around(rule)

    /** Waits until [text] is on screen once (the screen it leaves has gone), then taps it. */
    private fun tap(text: String) {
        // Waiting for exactly one match covers screen transitions, where both the old and the new
        // screen can show the same text; onNodeWithText would fail on two matches.
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText(text).performClick()
    }

    /** The session token in the system's cookie store, which a new launch of the app reads. */
    private fun storedSession() = CookieManager.getInstance().getCookie(server.baseUrl).orEmpty().split("; ")
        .firstOrNull { it.startsWith("movi47.session-token=") }?.substringAfter("=").orEmpty()

    /**
     * Account tab, then the Sign in entry, then waits for the sign-in screen's heading.
     */
    private fun openSignIn() {
        tap("Account")
        tap("Sign in")
        rule.waitForText("Welcome back")
    }

    @Test
    fun signUpWithTheMailedCodeShowsAndStoresTheUserAndSignOutEndsTheSession() {
        openSignIn()
        tap("Create account")
        rule.onNodeWithText("Name (optional)").performTextInput("Ada Lane")
        rule.onNodeWithText("E-mail").performTextInput("ada@example.com")
        rule.onNodeWithText("Password").performTextInput("secret-1")
        tap("Send code")
        rule.waitForText("Check your e-mail")
        // The code comes from the server's "otp <email> <code>" log line, which code() waits up to
        // 5 s for.
        rule.onNodeWithText("Code").performTextInput(server.code("otp", "ada@example.com"))
        tap("Verify")
        // The e-mail appearing means the account screen now shows the signed-in user.
        rule.waitForText("ada@example.com")
        rule.onNodeWithText("Ada Lane").assertExists()
        // A non-empty cookie shows the session would survive a relaunch.
        assertNotEquals("", storedSession())
        tap("Sign out")
        rule.waitForText("Sign in")
        // Sign-out must end the session on the server and in the cookie store.
        assertNull(Net.api.session())
        assertEquals("", storedSession())
    }

    @Test
    fun aWrongPasswordShowsAnErrorAndTheRightOneSignsIn() {
        openSignIn()
        rule.onNodeWithText("E-mail").performTextInput("demo@movi47.test")
        rule.onNodeWithText("Password").performTextInput("not-it")
        tap("Sign in")
        rule.waitForText("Wrong e-mail or password")
        assertNull(SessionState.user)
        // Replacement, not input, so the wrong password is not left in front of the new one.
        rule.onNodeWithText("Password").performTextReplacement("demo1234")
        tap("Sign in")
        rule.waitForText("Demo Viewer")
    }
}

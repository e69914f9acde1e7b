/*
 * Shows the about page: a card with the installed version name, an update button and a list of
 * social links fetched from the server. The version is looked up once and kept for the life of the
 * composition, and the links are fetched once on the IO dispatcher when the screen enters
 * composition. The update check itself belongs to the caller: onCheckUpdate is handed a completion
 * callback, and the screen only tracks whether a check is running and which line to show when it
 * ends. Tapping a link asks the system for any activity that can view its URL.
 */
package site.movi47.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.movi47.app.data.Net
import site.movi47.app.data.SocialLink

/** About the app: this build's version, a check for updates and the social links. */
@Composable
fun AppScreen(topPad: Dp, onBack: () -> Unit, onCheckUpdate: ((String?) -> Unit) -> Unit) {
    val context = LocalContext.current
    // versionName can be null, so orEmpty turns a missing name into an empty string and the card
    // then reads just "Version ". remember keeps the package lookup out of recomposition.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    var socials by remember { mutableStateOf<List<SocialLink>>(emptyList()) }
    var checking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // The Unit key runs the fetch once per entry into composition. Until it returns, socials stays
    // empty, which keeps the whole links section hidden.
    LaunchedEffect(Unit) { socials = withContext(Dispatchers.IO) { Net.api.socials() } }

    Column(
        Modifier.fillMaxSize().background(Bg0).statusBarsPadding().padding(top = topPad)
            .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
    ) {
        ScreenTitle("ABOUT", "Movi47", onBack)
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Surface1).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Movi47Glyph(40.dp)
            Spacer(Modifier.width(14.dp))
            Column {
                Movi47Wordmark()
                Text("Version $version", color = Ink3, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CtaGradient)
                .clickable {
                    // One check at a time; the callback brings back the line to show.
                    if (!checking) {
                        checking = true
                        message = null
                        // The label reads "Checking…" and every tap is ignored until the caller
                        // invokes this callback; a null result clears checking but leaves no line
                        // under the button.
                        onCheckUpdate { checking = false; message = it }
                    }
                }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (checking) "Checking…" else "Check for updates", color = Ink1, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // Cleared at the start of each check, so an old result disappears as soon as a new one
        // begins.
        message?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Ink2, fontSize = 13.sp)
        }
        // The heading and its spacing appear only when there is at least one link.
        if (socials.isNotEmpty()) {
            Spacer(Modifier.height(26.dp))
            Text("FOLLOW US", color = VioletLight, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
            Spacer(Modifier.height(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                socials.forEach { s ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Surface1)
                            .clickable {
                                // No app for the link (no browser) leaves the tap without effect.
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.url))) }
                            }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // res gives a drawable for ids it knows; on null the generic Public vector
                        // stands in at the same 28dp, tinted in the accent colour.
                        val icon = SocialIcons.res(s.id)
                        if (icon != null) {
                            Image(painterResource(icon), null, Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)))
                        } else {
                            Icon(Icons.Rounded.Public, null, Modifier.size(28.dp), tint = VioletLight)
                        }
                        Spacer(Modifier.width(12.dp))
                        Text(s.label, color = Ink1, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        // Bottom space so the last link does not sit against the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}

package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.movi47.app.data.Net
import site.movi47.app.data.SessionState

/** The account tab: who is signed in (or a way to sign in), My list, and sign out. */
@Composable
fun AccountScreen(topPad: Dp, onLoginNav: () -> Unit, onMyList: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Every visit asks the server again, so a session made or lost elsewhere shows here.
    LaunchedEffect(Unit) { SessionState.refresh() }
    val user = SessionState.user

    Column(
        Modifier.fillMaxSize().background(Bg0).verticalScroll(rememberScrollState())
            .padding(top = topPad).padding(horizontal = 18.dp),
    ) {
        ScreenTitle("ACCOUNT", "My account", null)
        Spacer(Modifier.height(14.dp))
        if (user != null) {
            val name = user.name?.takeIf { it.isNotBlank() } ?: user.email.orEmpty().substringBefore('@')
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Surface1).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(52.dp).clip(CircleShape).background(AvatarGradient), contentAlignment = Alignment.Center) {
                    Text(name.take(1).uppercase().ifEmpty { "?" }, color = Bg0, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(name, color = Ink1, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(user.email.orEmpty(), color = Ink3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        } else if (SessionState.loaded) {
            Text("Sign in to keep your list and pick up where you left off on any device.", color = Ink2, fontSize = 13.sp, lineHeight = 19.sp)
        }
        Spacer(Modifier.height(14.dp))
        if (user == null && SessionState.loaded) AccountEntry(Icons.AutoMirrored.Rounded.Login, "Sign in", onLoginNav)
        AccountEntry(Icons.Rounded.Bookmark, "My list", onMyList)
        if (user != null) {
            AccountEntry(Icons.AutoMirrored.Rounded.Logout, "Sign out") {
                scope.launch {
                    withContext(Dispatchers.IO) { Net.api.signOut() }
                    SessionState.set(null)
                }
            }
        }
    }
}

/** One tappable row of the account list. */
@Composable
private fun AccountEntry(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(14.dp)).background(Surface1)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = VioletLight)
        Spacer(Modifier.width(12.dp))
        Text(label, Modifier.weight(1f), color = Ink1, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), tint = Ink3)
    }
}

/*
 * Shows the notification inbox as a full screen: a header with a back button, then either a
 * loading message, an empty state or a scrolling list of cards. InboxScreen fetches the list once
 * on the IO dispatcher, stores it in local state and then passes the same list to
 * AppNotifications.markAllRead. Each card is drawn by InboxRow, and its tap handler is decided in
 * InboxScreen: open the linked title through the onOpenTitle callback, or else open the note's
 * link URL externally.
 */
package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import site.movi47.app.data.AppNotification
import site.movi47.app.notify.AppNotifications

/**
 * The inbox: lists the fetched notifications. Opening it marks everything
 * read.
 */
@Composable
fun InboxScreen(
    topPadding: androidx.compose.ui.unit.Dp,
    onBack: () -> Unit,
    onOpenTitle: (tmdbId: Int, type: String) -> Unit,
) {
    val context = LocalContext.current
    // Starts empty with loading set to true, so the empty-state branch below cannot show before
    // the fetch has returned.
    var items by remember { mutableStateOf<List<AppNotification>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // The Unit key makes this run once each time the screen enters composition. The state writes
    // happen after withContext returns, back in the effect's own coroutine.
    LaunchedEffect(Unit) {
        // The fetch runs on the IO dispatcher so the network or disk call stays off the main
        // thread.
        val fetched = withContext(Dispatchers.IO) { AppNotifications.fetch() }
        items = fetched
        loading = false
        // Looking at the inbox is reading it; done after the load.
        AppNotifications.markAllRead(context, fetched)
    }

    // The caller's topPadding is applied after the background, so the Bg0 colour also fills the
    // padded strip.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg0)
            .padding(top = topPadding)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip comes before background and clickable, so both the tint and the press ripple
            // keep the 12 dp rounded shape.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(0.06f))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.ArrowBack, "Back",
                    Modifier.size(20.dp), tint = Ink1,
                )
            }
            Spacer(Modifier.width(13.dp))
            Column {
                Text(
                    "NOTIFICATIONS", color = VioletLight, fontSize = 9.sp,
                    fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp,
                )
                Spacer(Modifier.height(3.dp))
                Text("What's new", color = Ink1, fontSize = 24.sp, fontFamily = TitleSerif)
            }
        }

        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Loading…", color = Ink3, fontSize = 13.sp)
            }
            items.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(64.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Violet.copy(0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Notifications, null,
                        Modifier.size(28.dp), tint = VioletLight,
                    )
                }
                Spacer(Modifier.height(16.dp))
                Text("Nothing here yet", color = Ink1, fontSize = 18.sp, fontFamily = TitleSerif)
                Spacer(Modifier.height(7.dp))
                Text(
                    "New titles, new servers and app updates will show up here.",
                    color = Ink3, fontSize = 12.5.sp, lineHeight = 18.sp,
                )
            }
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 14.dp, end = 14.dp, top = 4.dp, bottom = 28.dp
                ),
                verticalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                // Keying by id keeps each row's state tied to its note when the list changes.
                // LazyColumn needs every key to be unique, so two notes with the same id would not
                // be allowed.
                items(items, key = { it.id }) { note ->
                    InboxRow(note) {
                        // A title link wins over a URL. A note with tmdbIdInt 603, isTv false and
                        // a linkUrl calls onOpenTitle(603, "movie") and ignores the URL. With
                        // neither set, nothing happens, but InboxRow does not make such rows
                        // clickable.
                        when {
                            note.tmdbIdInt > 0 ->
                                onOpenTitle(note.tmdbIdInt, if (note.isTv) "tv" else "movie")
                            !note.linkUrl.isNullOrBlank() ->
                                AppNotifications.openExternal(context, note.linkUrl)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun InboxRow(note: AppNotification, onClick: () -> Unit) {
    // Any kind other than the three listed strings, including an empty one, gets the Campaign icon
    // in VioletLight.
    val (icon, tint) = when (note.kind) {
        "update" -> Icons.Rounded.SystemUpdate to Violet
        "release" -> Icons.Rounded.NewReleases to Coral
        "alert" -> Icons.Rounded.Warning to Color(0xFFF4C04C)
        else -> Icons.Rounded.Campaign to VioletLight
    }
    // Uses the same test as the tap handler in InboxScreen. If the two differ, a row could look
    // tappable yet do nothing, or do something without showing a button.
    val clickable = note.tmdbIdInt > 0 || !note.linkUrl.isNullOrBlank()

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF15141C), Color(0xFF100F15))
                )
            )
            .border(1.dp, Color.White.copy(0.06f), RoundedCornerShape(18.dp))
            .then(if (clickable) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(15.dp)
    ) {
        // The gap below the image sits inside this check, so cards without an image do not start
        // with empty space.
        if (!note.imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = note.imageUrl, contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(140.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(13.dp))
        }
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(11.dp))
                    .background(tint.copy(0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    icon, null, Modifier.size(18.dp), tint = tint
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight makes the text column take all the width left after the 34 dp icon and 12 dp
            // spacer, so long titles wrap instead of pushing past the card.
            Column(Modifier.weight(1f)) {
                Text(
                    note.title, color = Ink1, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    note.body, color = Ink2, fontSize = 13.sp, lineHeight = 19.sp,
                )
            }
        }
        // The button has its own clickable inside the card's clickable. A tap on it is handled by
        // the button, and both call the same onClick.
        if (clickable) {
            Spacer(Modifier.height(13.dp))
            Box(
                Modifier.height(38.dp).clip(RoundedCornerShape(11.dp))
                    .background(CtaGradient)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A null or blank ctaLabel falls back to "Open". For example, a label of "  "
                // still shows "Open".
                Text(
                    note.ctaLabel?.takeIf { it.isNotBlank() } ?: "Open",
                    color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

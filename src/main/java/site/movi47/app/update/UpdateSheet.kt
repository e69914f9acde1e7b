package site.movi47.app.update

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import site.movi47.app.data.AppRelease
import site.movi47.app.ui.Bg1
import site.movi47.app.ui.Coral
import site.movi47.app.ui.CtaGradient
import site.movi47.app.ui.Ink1
import site.movi47.app.ui.Ink2
import site.movi47.app.ui.Ink3
import site.movi47.app.ui.Surface1
import site.movi47.app.ui.TitleSerif
import site.movi47.app.ui.Violet
import site.movi47.app.ui.VioletLight

/**
 * Offers [release]: its version and notes, Update (with the download's progress) and, unless the
 * update is [forced], Later. A forced sheet, or one whose download runs, cannot be swiped,
 * tapped or backed away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateSheet(
    release: AppRelease,
    forced: Boolean,
    downloading: Boolean,
    progress: Float,
    needsUnknownSources: Boolean,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read through State so the sheet state keeps one confirmValueChange across recompositions.
    val canHide by rememberUpdatedState(!forced && !downloading)
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || canHide },
    )
    ModalBottomSheet(
        onDismissRequest = { if (canHide) onDismiss() },
        sheetState = state,
        containerColor = Bg1,
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = canHide),
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 22.dp).padding(bottom = 22.dp)) {
            Text(
                if (forced) "REQUIRED UPDATE" else "UPDATE AVAILABLE", color = VioletLight, fontSize = 9.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(3.dp))
            Text("Movi47 ${release.versionName}", color = Ink1, fontSize = 24.sp, fontFamily = TitleSerif)
            if (release.notes.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(release.notes, color = Ink2, fontSize = 13.sp, lineHeight = 19.sp)
            }
            if (needsUnknownSources) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Android will ask you to allow installs from Movi47: turn on \"Allow from this source\", then come back.",
                    color = Coral, fontSize = 12.sp, lineHeight = 17.sp,
                )
            }
            Spacer(Modifier.height(18.dp))
            if (downloading) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp)),
                    color = Violet,
                    trackColor = Surface1,
                )
                Spacer(Modifier.height(8.dp))
                Text("Downloading… ${(progress * 100).toInt()}%", color = Ink3, fontSize = 12.sp)
            } else {
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CtaGradient)
                        .clickable(onClick = onUpdate).padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("Update", color = Ink1, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                if (!forced) {
                    Box(
                        Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(14.dp))
                            .clickable(onClick = onLater).padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("Later", color = Ink2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}

/*
 * Provides the vod page's bottom sheets, an episode picker and a details view, plus a danmaku
 * toggle button. Each sheet is a ModalBottomSheet driven by the caller's SheetState and onDismiss,
 * so the caller decides when a sheet is composed or removed. The composables hold no state of
 * their own and only report picks and toggles back through callbacks.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.symetor.data.vmodel.VodDetail
import com.symetor.data.vmodel.VodSource
import com.symetor.ui.theme.InfoColor
import com.symetor.ui.theme.typographic
import compose.icons.TablerIcons
import compose.icons.tablericons.Message
import compose.icons.tablericons.MessageOff

/** Episode picker sheet marking the episode at [currentIndex] (0-based); a pick passes the episode and whether the sheet was opened to download. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomEpisodesDialog(
    source: VodSource?,
    currentIndex: Int,
    sheetState: SheetState,
    isDownloadMode: Boolean,
    onDismiss: () -> Unit,
    onPick: (Episode, Boolean) -> Unit,
) {
    // onDismissRequest fires on a scrim tap, a swipe down or back; the caller has to stop
    // composing the sheet, because nothing here hides it.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Text(
            if (isDownloadMode) "选择下载剧集" else "选集",
            Modifier.padding(horizontal = 16.dp),
            style = typographic.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // The 0-based index is shifted by one for EpisodesHoist, so currentIndex 2 is passed as 3.
        // The list is capped at 420dp so a long list scrolls inside the sheet. The callback's
        // second argument is dropped, and the sheet's own mode is passed on instead.
        EpisodesHoist(Modifier.fillMaxWidth().heightIn(max = 420.dp), source, currentIndex + 1, isDownloadMode) { ep, _ ->
            onPick(ep, isDownloadMode)
        }
    }
}

/** The vod's details (name, year/area/class, cast, intro) in a sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomDescDialog(detail: VodDetail?, sheetState: SheetState, onDismiss: () -> Unit) {
    // The column scrolls because a long intro and cast list can be taller than the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(detail?.vodName.orEmpty(), style = typographic.titleMedium, fontWeight = FontWeight.Bold)
            // vodClassName is preferred over vodClass, nulls fall out through listOfNotNull and
            // blanks through the filter. For example, year "2020", a blank area and class "Drama"
            // give "2020 / Drama".
            val info = listOfNotNull(detail?.vodYear, detail?.vodArea, detail?.vodClassName ?: detail?.vodClass)
                .filter { it.isNotBlank() }.joinToString(" / ")
            // When every part is null or blank, the info line is left out entirely rather than
            // drawn empty.
            if (info.isNotEmpty()) Text(info, color = InfoColor, style = typographic.bodySmall)
            detail?.vodDirector?.takeIf { it.isNotBlank() }?.let { Text("导演：$it", style = typographic.bodySmall) }
            detail?.vodActor?.takeIf { it.isNotBlank() }?.let { Text("主演：$it", style = typographic.bodySmall) }
            // vodContent wins whenever it is non-null, even if blank; the short intro is used only
            // when the content is null, and an empty string when both are null.
            Text(detail?.vodContent ?: detail?.vodShortIntro.orEmpty(), style = typographic.bodyMedium)
        }
    }
}

/** Danmaku on/off; a click asks for the opposite of [enabled]. */
@Composable
fun DanmakuEnableButton(enabled: Boolean, onToggle: (Boolean) -> Unit) {
    // Stateless: the icon shows the current state, while the description names what a click does,
    // so when enabled is true it says turn off. The caller must pass the new value back for the
    // icon to change.
    IconButton(onClick = { onToggle(!enabled) }) {
        Icon(
            imageVector = if (enabled) TablerIcons.Message else TablerIcons.MessageOff,
            contentDescription = if (enabled) "关闭弹幕" else "开启弹幕",
        )
    }
}

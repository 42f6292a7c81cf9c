/*
 * Rows for the player's settings popup: the skip switch and the opening-length slider, the danmaku
 * preview, font-size and opacity rows, and the episode grid. The skip rows share two
 * MutableIntState holders for head and trail lengths in seconds. Each of these rows reports
 * through the same onUpdate with the switch state and a (head, trail) pair. The danmaku rows hold
 * no state: they show the value given and pass a new one to the caller.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.symetor.ui.clips

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.symetor.data.vmodel.VodSource
import com.symetor.ui.theme.accentColor
import com.symetor.ui.theme.darkNormalButtonBgColor
import com.symetor.ui.theme.typographic
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import kotlin.math.roundToInt

/** The skip switch; a change reports the new state with the current head and trail lengths. */
@Composable
internal fun skipTrailEnableItem(
    enabled: Boolean,
    onUpdate: (Boolean, Pair<Int, Int>) -> Unit,
    startState: MutableIntState,
    endState: MutableIntState,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("跳过片头片尾", Modifier.weight(1f), color = Color.White, style = typographic.bodyLarge)
        // The switch shows enabled and only reports; turning it on with head 90 and trail 60
        // reports (true, 90 to 60), and the caller must pass the new state back.
        Switch(checked = enabled, onCheckedChange = { onUpdate(it, startState.intValue to endState.intValue) })
    }
}

@Composable
internal fun skipTrailDivider() = HorizontalDivider(Modifier.padding(vertical = 8.dp), color = darkNormalButtonBgColor)

/** The opening-length slider, the head counterpart of SkipTrailItem; a finished drag reports (head, trail). */
@Composable
internal fun skipTrailStartItem(
    headLen: MutableIntState,
    maxDuration: Int,
    onUpdate: (Boolean, Pair<Int, Int>) -> Unit,
    checked: Boolean,
    trailLen: MutableIntState,
) {
    Column {
        Row {
            Text("片头时长", Modifier.weight(1f), color = Color.White, style = typographic.bodySmall)
            Text("${headLen.intValue}s", color = Color.White, style = typographic.bodySmall)
        }
        // Dragging writes the truncated second into headLen at once, so the label follows the
        // thumb; onUpdate fires once when the drag ends, e.g. a drop at 42.7 stores 42 and reports
        // (checked, 42 to trail).
        Slider(
            value = headLen.intValue.toFloat(),
            onValueChange = { headLen.intValue = it.toInt() },
            modifier = Modifier.fillMaxWidth().height(24.dp),
            onValueChangeFinished = { onUpdate(checked, headLen.intValue to trailLen.intValue) },
            colors = SliderDefaults.colors(activeTrackColor = Color.White, inactiveTrackColor = darkNormalButtonBgColor),
            thumb = SliderThumb,
            valueRange = 0f..maxDuration.toFloat(),
        )
    }
}

/**
 * A fixed sample box; it does not reflect the chosen size or opacity.
 */
@Composable
internal fun danmakuPreviewItem() {
    Box(
        Modifier.fillMaxWidth().height(48.dp).background(Color.Black, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text("弹幕预览", color = Color.White)
    }
}

@Composable
internal fun danmakuFontSizeItem(
    options: List<Pair<String, SinglePlayerManagerViewModel.DanmakuFontSize>>,
    fontSize: SinglePlayerManagerViewModel.DanmakuFontSize,
    onFontSizeChange: (SinglePlayerManagerViewModel.DanmakuFontSize) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("字体大小", Modifier.weight(1f), color = Color.White, style = typographic.bodyLarge)
        // One button per option in the given order; the option equal to fontSize is drawn in the
        // accent colour. A click only reports, so the mark moves once the caller passes the new
        // size.
        options.forEach { (label, size) ->
            TextButton(onClick = { onFontSizeChange(size) }) {
                Text(label, color = if (size == fontSize) accentColor else Color.White)
            }
        }
    }
}

@Composable
internal fun danmakuOpacityItem(opacity: Float, onOpacityChange: (Float) -> Unit) {
    Column {
        Row {
            Text("不透明度", Modifier.weight(1f), color = Color.White, style = typographic.bodyLarge)
            // Shown as a whole percentage, e.g. 0.456 gives 46%.
            Text("${(opacity * 100).roundToInt()}%", color = Color.White, style = typographic.bodySmall)
        }
        // The range starts at 0.1, so no value below 10% is reported; every drag step is reported
        // at once, since there is no finish callback.
        Slider(
            value = opacity,
            onValueChange = onOpacityChange,
            modifier = Modifier.fillMaxWidth().height(24.dp),
            colors = SliderDefaults.colors(activeTrackColor = Color.White, inactiveTrackColor = darkNormalButtonBgColor),
            thumb = SliderThumb,
            valueRange = 0.1f..1f,
        )
    }
}

/**
 * The episodes of [source] as a grid; the one numbered [activeNid] (1-based) is marked. A click
 * passes the episode and [isDownloadMode].
 */
@Composable
fun EpisodesHoist(
    modifier: Modifier,
    source: VodSource?,
    activeNid: Int?,
    isDownloadMode: Boolean,
    onClick: (Episode, Any?) -> Unit,
) {
    // A null source or a missing play list gives an empty grid.
    val urls = source?.vodPlayList?.urls.orEmpty()
    LazyVerticalGrid(
        columns = GridCells.Adaptive(72.dp),
        modifier = modifier,
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Numbers come from list order, not from the data: the third url becomes nid 3 and index
        // 2, and only nid is compared with activeNid.
        itemsIndexed(urls) { i, u ->
            val ep = Episode(nid = i + 1, index = i, name = u.name, url = u.url)
            // isDownloadMode goes out as the second, Any? typed argument, so the caller decides
            // whether the click plays or downloads.
            EpisodeButton(Modifier.clickable { onClick(ep, isDownloadMode) }, u.name, activeNid == ep.nid)
        }
    }
}

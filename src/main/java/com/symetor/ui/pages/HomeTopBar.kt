package com.symetor.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.symetor.agent.NavigationEvent
import com.symetor.config.Route
import com.symetor.ui.clips.HomeSearchDownloadIcon
import com.symetor.ui.clips.HomeSearchHistoryIcon
import com.symetor.ui.vm.GlobalViewModel
import compose.icons.TablerIcons
import compose.icons.tablericons.Search

/** The text the home search entry shows; while empty, the entry shows its hint. */
object ViewPageTopTitle {
    val title: MutableState<String> = mutableStateOf("")
}

/**
 * The home top bar: a search entry showing [title] (or [hint], or "搜索") that opens the search
 * page, then the history and download icons opening their pages.
 */
@Composable
fun HomeTopBar(title: String, hint: String, model: GlobalViewModel = hiltViewModel()) {
    fun open(route: Route) = model.emitNavEvent(NavigationEvent.NavigateTo(route()))
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable { open(Route.Search) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(TablerIcons.Search, contentDescription = null, Modifier.size(18.dp))
            Text(
                title.ifBlank { hint.ifBlank { "搜索" } },
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = { open(Route.History) }) { HomeSearchHistoryIcon() }
        IconButton(onClick = { open(Route.Download) }) { HomeSearchDownloadIcon() }
    }
}

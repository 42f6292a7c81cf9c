/*
 * The search screen collects four view-model flows and picks one body for a single LazyColumn from
 * them. The hot list shows while the query is blank, the results once a result state exists, and
 * the suggestions otherwise. Text edits go to onQueryChange, and every search entry point calls
 * vm.search, either with the field's text or with a suggestion name. Both the hot list and the
 * results rank their states the same way: error with retry first, then loading, then data.
 */
package com.symetor.ui.clips

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.symetor.data.vmodel.VodBean
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.SearchViewModel
import com.symetor.utils.truth

/**
 * The search page: a blank text shows the hot list, typing shows suggestions, and a search (the
 * keyboard action, the button or a suggestion) shows its results; a result opens its vod.
 */
@Composable
fun SearchInputPageContent(
    vm: SearchViewModel = hiltViewModel(),
    globalViewModel: GlobalViewModel = hiltViewModel(),
) {
    val query by vm.query.collectAsStateWithLifecycle()
    val hot by vm.vodHotFlow.collectAsStateWithLifecycle()
    val suggestions by vm.suggestions.collectAsStateWithLifecycle()
    val results by vm.results.collectAsStateWithLifecycle()
    val backOwner = LocalOnBackPressedDispatcherOwner.current
    // Remembered per globalViewModel, so every row gets the same lambda instance across
    // recompositions. Each open builds a fresh map holding only the vod's id.
    val open = remember(globalViewModel) { { vod: VodBean -> openVod(globalViewModel, mutableMapOf("id" to vod.id)) } }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // With no dispatcher owner, the back button does nothing.
            IconButton(onClick = { backOwner?.onBackPressedDispatcher?.onBackPressed() }) { HomeSearchBackIcon() }
            OutlinedTextField(
                value = query,
                onValueChange = vm::onQueryChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("搜索片名、演员、导演") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.search() }),
            )
            TextButton(onClick = { vm.search() }) { Text("搜索") }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Copied into a local so the non-null smart cast holds inside the branches, which a
            // delegated property does not allow.
            val shown = results
            when {
                // A blank query wins over any results still held, so clearing the text brings the
                // hot list back even after a search.
                query.isBlank() -> {
                    item { with(HomeSearchHotTitle) { invoke() } }
                    val error = hot.error
                    // Error is checked before loading, so a state carrying both shows the message
                    // and retry rather than the spinner.
                    when {
                        error != null -> item {
                            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(error, Modifier.weight(1f), color = Color.Gray)
                                Button(onClick = vm::retryHot) { with(HomeSearchRetryButton) { invoke() } }
                            }
                        }
                        hot.loading -> item { with(HomeSearchLoadingItem) { invoke() } }
                        else -> hotRows(hot.data.orEmpty(), open)
                    }
                }
                // A non-null results state ranks its cases as error, then loading, then no match,
                // then the list.
                shown != null -> {
                    val error = shown.error
                    when {
                        error != null -> item {
                            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(error, Modifier.weight(1f), color = Color.Gray)
                                TextButton(onClick = vm::retrySearch) { with(HomeSearchRetryTextButton) { invoke() } }
                            }
                        }
                        shown.loading -> item { with(HomeSearchLoadingItem) { invoke() } }
                        // Null data and an empty list both show the no-match text, which quotes
                        // the field's current text.
                        shown.data.isNullOrEmpty() -> item {
                            Text("没有找到“$query”的相关内容", Modifier.padding(16.dp), color = Color.Gray)
                        }
                        else -> items(shown.data.orEmpty(), key = { it.id }) { SearchResultRow(it, open) }
                    }
                }
                else -> {
                    // The quick title appears only when there is at least one suggestion, so an
                    // empty list leaves nothing below the search row.
                    if (suggestions.isNotEmpty()) item { with(HomeSearchQuickTitle) { invoke() } }
                    // Suggestion ids must be unique within the list, because LazyColumn rejects
                    // duplicate keys. A tap searches by the suggestion's name, not its id.
                    items(suggestions, key = { it.id }) { s ->
                        Text(
                            s.name,
                            Modifier.fillMaxWidth().clickable { vm.search(s.name) }.padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

/** The hot list: rank number and name. */
private fun LazyListScope.hotRows(list: List<VodBean>, onClick: (VodBean) -> Unit) {
    // The rank is the index plus one, and only indices 0 to 2 use the primary color; for example,
    // the fourth entry shows 4 in gray. The hot- key prefix keeps these keys apart from bare vod
    // ids.
    list.forEachIndexed { i, vod ->
        item(key = "hot-${vod.id}") {
            Row(
                Modifier.fillMaxWidth().clickable { onClick(vod) }.padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("${i + 1}", color = if (i < 3) MaterialTheme.colorScheme.primary else Color.Gray)
                Text(vodTitle(vod), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun SearchResultRow(vod: VodBean, onClick: (VodBean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onClick(vod) }.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A fixed 72 dp width with a 3:4 ratio gives a 96 dp tall poster, cropped to fill.
        ThumbnailAsyncImage(vod.vodPic, Modifier.width(72.dp).aspectRatio(3f / 4f).clip(RoundedCornerShape(6.dp)))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(vodTitle(vod), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a missing type name or remarks, so each row shows zero to two
            // gray lines under the title.
            listOfNotNull(vod.typeName, vod.vodRemarks).forEach { Text(it, color = Color.Gray, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * The hot list and the result rows both take their title from here, so changing which name field
 * wins applies to the whole page.
 */
internal fun vodTitle(vod: VodBean): String = truth(arrayOf(vod.vodName, vod.name), "") { it.isNotBlank() }

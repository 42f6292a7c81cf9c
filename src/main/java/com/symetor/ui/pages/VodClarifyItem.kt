/*
 * Draws one episode-list row as an EpisodeButton that reports its 1-based number to onSelectNid
 * when clicked and shows as active when that number equals activeNid.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.symetor.data.vmodel.VodChanPlayUrl
import com.symetor.ui.clips.EpisodeButton

private class VodClarifyItem(private val items: List<VodChanPlayUrl>, private val onSelectNid: (Int) -> Unit, private val activeNid: Int, private val episodes: State<List<VodChanPlayUrl>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // Episode numbers are 1-based.
        val nid = index + 1
        // The label is read from episodes, which must also hold index; a null name shows blank.
        EpisodeButton(Modifier.clickable(onClick = { onSelectNid(nid) }), episodes.value[index].name ?: "", activeNid == nid)
    }
}

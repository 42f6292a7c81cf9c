/*
 * Shows one native ad as a full-width list entry whose height follows its content, handing the
 * given controller to NativeAdAttach inside a top-start Box.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.symetor.ui.ad.NativeAdAttach
import com.symetor.ui.ad.NativeAdController

/** 原生广告条目 */
@Composable
fun NativeAdSlot(adController: NativeAdController) {
    Box(
        Modifier
            .fillMaxWidth()
            .wrapContentHeight(), contentAlignment = Alignment.TopStart
    ) {
        // minHeight is passed as 140 dp, and onImp prints each value it receives to standard
        // output with an [ad] prefix.
        NativeAdAttach(
            controller = adController,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            minHeight = 140.dp,
            autoSlotMime = true,
            onImp = { println("[ad] $it") }
        )
    }
}

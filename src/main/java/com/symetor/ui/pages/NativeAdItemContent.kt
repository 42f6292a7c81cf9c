/*
 * Shows a native ad as one lazy grid item, passing the controller given at construction to
 * NativeAdAttach with full width, wrapped height and a 140dp minimum height.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.symetor.ui.ad.NativeAdAttach
import com.symetor.ui.ad.NativeAdController

/**
 * The same controller is reused each time Content is composed.
 */
class NativeAdItemContent(
    private val adController: NativeAdController
) {

    /**
     * As a LazyGridItemScope extension, Content can only be called inside a lazy grid item's
     * content block.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        // onImp is remembered so every recomposition passes the same lambda instance, not a new
        // one.
        NativeAdAttach(
            controller = adController,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            minHeight = 140.dp,
            autoSlotMime = true,
            onImp = remember {
                { tag: String -> println("[ad] $tag") }
            },
        )
    }
}

package com.symetor.ui.pages

import com.symetor.data.vmodel.VodBean

/**
 * Binds a selection callback to one VodBean; calling it passes that vod.
 */
private class VodSelectAction(
    private val onSelected: (VodBean) -> Unit,
    private val vod: VodBean
) : () -> Unit {
    override operator fun invoke() {
        onSelected(vod)
    }
}

package com.symetor.ui.pages

import com.symetor.data.vmodel.VodBean

/**
 * Binds one VodBean so the click handler takes no arguments.
 */
private class VodSelectAction(private val onSelected: (VodBean) -> Unit, private val vod: VodBean) : () -> Unit {
    override fun invoke() = onSelected(vod)
}

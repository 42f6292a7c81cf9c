/*
 * Turns an (index, item) key function into an index-only lookup over items.
 */
package com.symetor.ui.pages

import com.symetor.data.vmodel.VodChanPlayUrl

private class VodClarifyItemKey(private val key: (Int, Any?) -> Any, private val items: List<VodChanPlayUrl>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(index, items[index])
}

package com.symetor.ui.pages

import com.symetor.data.vmodel.VodChanPlayUrl

/**
 * Every index maps to null, so the lazy list gets no content type to tell items apart.
 */
private class VodClarifyContentType(private val items: List<VodChanPlayUrl>) : Function1<Int, Any?> {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(index: Int) = items[index].let { null }
}

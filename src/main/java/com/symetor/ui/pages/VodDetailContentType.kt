package com.symetor.ui.pages

/**
 * Every index maps to null, so the grid gets no content type to tell items apart.
 */
private class VodDetailContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(index: Int) = items[index].let { null }
}

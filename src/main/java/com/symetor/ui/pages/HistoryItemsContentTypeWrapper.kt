/*
 * Adapts a per-item contentType function to an index-based one by reading items[index].
 */
package com.symetor.ui.pages

class HistoryItemsContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

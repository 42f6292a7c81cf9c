/*
 * Turns a per-item key function into an index-based one via items[index].
 */
package com.symetor.ui.pages

class HistoryItemsKeyWrapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

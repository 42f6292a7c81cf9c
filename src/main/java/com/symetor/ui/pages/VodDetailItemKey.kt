/*
 * Keys each index by calling key with that index and its item.
 */
package com.symetor.ui.pages

private class VodDetailItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(index, items[index])
}

/*
 * Turns a list index into a key by applying key to that item.
 */
package com.symetor.ui.clips

internal class SourceOptItemKey(private val key: (IOSMenuItem) -> Any, private val items: List<IOSMenuItem>) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}

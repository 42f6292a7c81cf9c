/*
 * Looks up a content type by list index by applying contentType to that item.
 */
package com.symetor.ui.clips

internal class SourceOptItemContentType(private val contentType: (IOSMenuItem) -> Any?, private val items: List<IOSMenuItem>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}

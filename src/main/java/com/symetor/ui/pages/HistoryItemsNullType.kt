/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.symetor.ui.pages

object HistoryItemsNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

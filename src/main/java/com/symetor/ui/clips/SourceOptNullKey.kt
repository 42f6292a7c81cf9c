/*
 * A key function that returns null for every item it is given.
 */
package com.symetor.ui.clips

internal object SourceOptNullKey : (IOSMenuItem) -> Nothing? {

    override fun invoke(item: IOSMenuItem): Nothing? {
        return null
    }
}

/*
 * Supplies a key function that returns null for every speed pair.
 */
package com.symetor.ui.clips

private object SpeedOptDefaultKey : (Pair<String, Float>) -> Any? {
    override fun invoke(item: Pair<String, Float>): Any? = null
}

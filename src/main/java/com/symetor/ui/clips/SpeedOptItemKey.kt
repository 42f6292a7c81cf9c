/*
 * Maps a list index to a key by applying key to the speed pair at that index.
 */
package com.symetor.ui.clips

private class SpeedOptItemKey(
    private val key: (Pair<String, Float>) -> Any,
    private val items: List<Pair<String, Float>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

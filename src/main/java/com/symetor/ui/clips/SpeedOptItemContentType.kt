/*
 * Maps a list index to a content type by applying contentType to the speed pair at that index.
 */
package com.symetor.ui.clips

private class SpeedOptItemContentType(
    private val contentType: (Pair<String, Float>) -> Any?,
    private val items: List<Pair<String, Float>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

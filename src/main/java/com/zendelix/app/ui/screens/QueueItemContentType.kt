/*
 * Turns a per-item content-type function into an index-based one by looking up the item at that
 * position.
 */
package com.zendelix.app.ui.screens

private class QueueItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the items list throws here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

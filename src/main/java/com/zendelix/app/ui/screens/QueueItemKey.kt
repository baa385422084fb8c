/*
 * Turns a per-item key function into an index-based one by looking up items[index] first.
 */
package com.zendelix.app.ui.screens

private class QueueItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list range throws before the key is computed.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

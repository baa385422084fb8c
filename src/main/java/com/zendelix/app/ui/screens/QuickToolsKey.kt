/*
 * Turns a per-item key lambda into an index-based one through items[index].
 */
package com.zendelix.app.ui.screens

class QuickToolsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}

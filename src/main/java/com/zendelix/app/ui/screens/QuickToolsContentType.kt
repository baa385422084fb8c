/*
 * Adapts a per-item contentType lambda to the index-based form by looking up items[index].
 */
package com.zendelix.app.ui.screens

class QuickToolsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

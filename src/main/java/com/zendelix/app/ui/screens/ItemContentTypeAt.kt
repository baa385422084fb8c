package com.zendelix.app.ui.screens

/** Content type of the item at the given index of [items]. */
internal class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; List.get throws IndexOutOfBoundsException otherwise.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

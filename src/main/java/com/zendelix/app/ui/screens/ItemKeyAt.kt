package com.zendelix.app.ui.screens

/** Key of the item at the given index of [items]. */
internal class ItemKeyAt(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items; List.get throws IndexOutOfBoundsException otherwise.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

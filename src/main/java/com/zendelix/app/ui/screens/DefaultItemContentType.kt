package com.zendelix.app.ui.screens

/** Default content type for list items: null for every item. */
internal object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

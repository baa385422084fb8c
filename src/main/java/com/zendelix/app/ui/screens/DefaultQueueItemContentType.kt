/*
 * A content-type function that returns null for every item.
 */
package com.zendelix.app.ui.screens

private object DefaultQueueItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

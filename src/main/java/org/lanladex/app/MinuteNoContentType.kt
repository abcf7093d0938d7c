/*
 * Content-type function that returns null for every item it gets.
 */
package org.lanladex.app

private object MinuteNoContentType : (Any?) -> Any? {
    override fun invoke(
        item: Any?
    ): Any? =
        null
}

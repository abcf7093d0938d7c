/*
 * Stateless singleton that ignores its argument and always returns null.
 */
package org.lanladex.app

// Default item key: none.
private object DeviceNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

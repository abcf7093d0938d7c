/*
 * Singleton lambda ignoring its item and always yielding null, sharing no state.
 */
package org.lanladex.app

// Default item key: none.
private object PairedNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

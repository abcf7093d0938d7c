/*
 * Key selector that gives every item a null key, whatever its value.
 */
package org.lanladex.app

object NullItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Nothing? = null
}

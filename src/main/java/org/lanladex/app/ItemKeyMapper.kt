/*
 * Turns a per-item key function into an index-based one over a fixed list.
 */
package org.lanladex.app

class ItemKeyMapper(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * An index outside items throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}

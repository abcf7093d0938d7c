/*
 * Turns a per-item content-type function into an index-based one over a fixed list.
 */
package org.lanladex.app

class ItemContentTypeMapper(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * An index outside items throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}

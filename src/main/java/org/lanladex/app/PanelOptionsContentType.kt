/*
 * Puts every speed item in the same null content type.
 */
package org.lanladex.app

private object PanelOptionsContentType : (Float) -> Any? {
    override fun invoke(item: Float): Any? = null
}

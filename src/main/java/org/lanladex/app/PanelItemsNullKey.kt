/*
 * Item-to-key function that returns null for every item it receives.
 */
package org.lanladex.app

private object PanelItemsNullKey : (Any?) -> Nothing? {
	override fun invoke(item: Any?) = null
}

/*
 * Makes a fixed-code call to the native bridge and returns its result.
 */
package org.lanladex.app

fun openVariantMetadata() = NativeBridge.invoke(5)

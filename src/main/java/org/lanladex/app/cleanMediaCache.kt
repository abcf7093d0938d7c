/*
 * Runs the native cache clean and returns its result unchanged.
 */
package org.lanladex.app

suspend fun cleanMediaCache(model: LanladexModel) = model.native.clean()

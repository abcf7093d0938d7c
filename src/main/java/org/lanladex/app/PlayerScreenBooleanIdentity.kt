/*
 * Suspending Boolean identity that returns its argument unchanged.
 */
package org.lanladex.app

private class PlayerScreenBooleanIdentity : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean) = value
}

/*
 * Calls the native bridge, capturing any thrown exception in a Result instead.
 */
package org.lanladex.app

internal fun releaseNativeEngine(): Result<Any?> = runCatching { NativeBridge.invoke(5) }

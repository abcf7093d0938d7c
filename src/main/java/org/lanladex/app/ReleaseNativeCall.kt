/*
 * Calls the native bridge, capturing any thrown exception in a Result instead.
 */
package org.lanladex.app

private class ReleaseNativeCall {
    operator fun invoke(): Result<Any?> = runCatching { NativeBridge.invoke(5) }
}

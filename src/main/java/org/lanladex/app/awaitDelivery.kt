/*
 * Suspends until the acknowledgement completes and returns its Boolean.
 */
package org.lanladex.app

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitDelivery(ack: CompletableDeferred<Boolean>) = ack.await()

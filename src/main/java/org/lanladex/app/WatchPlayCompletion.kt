/*
 * Suspends until the deferred completes, then returns its Boolean result.
 */
package org.lanladex.app

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitWatchPlay(completion: CompletableDeferred<Boolean>): Boolean = completion.await()

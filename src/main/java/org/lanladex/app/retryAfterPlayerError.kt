/*
 * Retries automatic play after a player error, unless superseded or already playing.
 */
package org.lanladex.app

internal suspend fun LanladexModel.tryNext(attempt: AutomaticPlay) {
    val model = this
    // Identity check: a newer attempt replaces this one, so stale errors are ignored.
    if (model.automaticPlay !== attempt || model.firstFrame) return
    model.active?.release?.let { model.observeStartup(it, 60_000) }
    model.advanceAutomatic(attempt)
}

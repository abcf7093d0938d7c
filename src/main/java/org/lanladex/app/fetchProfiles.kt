/*
 * Requests the profiles endpoint only to surface an unauthorized session; the response is
 * discarded.
 */
package org.lanladex.app

import java.io.IOException

suspend fun fetchProfiles(model: LanladexModel) {
    try {
        model.accounts.call("/v1/profiles")
    } catch (failure: ApiFailure) {
        // Other error statuses are swallowed like network errors.
        if (failure.status == 401) throw failure
    } catch (e: IOException) {
        // Network errors are ignored; only an unauthorized response propagates.
    }
}

/*
 * Suspends while the model's accounts run restoreInstallation.
 */
package org.lanladex.app

internal class RestoreSessionCall(private val model: LanladexModel) {
    suspend operator fun invoke() {
    model.accounts.restoreInstallation()
    }
}

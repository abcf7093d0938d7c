/*
 * Click handler that passes its bound file to model.chooseFile when invoked.
 */
package org.lanladex.app

internal class ChooseFileAction(
    private val model: LanladexModel,
    private val file: VideoFile,
) : () -> Unit {
    override fun invoke() {
        model.chooseFile(file)
    }
}

/*
 * Click handler that calls model.season with the fixed number it was built with.
 */
package org.lanladex.app

internal class SeasonClick(
    private val model: LanladexModel,
    private val number: Int,
) : () -> Unit {
    override fun invoke() {
        model.season(number)
    }
}

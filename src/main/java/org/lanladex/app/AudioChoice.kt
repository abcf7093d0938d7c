/*
 * Describes an audio track by optional name and language plus its number.
 */
package org.lanladex.app

data class AudioChoice(val name: String?, val language: String?, val number: Int)

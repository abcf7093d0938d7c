/*
 * Immutable value for one video file: its index, name and size in bytes.
 */
package org.lanladex.app

data class VideoFile(val index: Int, val name: String, val bytes: Long)

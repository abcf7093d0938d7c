/*
 * Where playback of one item resumes: the position, the progress revision it was read at, and the
 * edition and duration it was saved for.
 */
package org.lanladex.app

data class SavedPosition(val position: Long, val revision: Long?, val edition: String?, val duration: Long?)

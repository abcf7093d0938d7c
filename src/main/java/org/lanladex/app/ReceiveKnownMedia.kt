package org.lanladex.app

// Reference to the media of a history entry.
internal val receiveKnownMedia = History::media

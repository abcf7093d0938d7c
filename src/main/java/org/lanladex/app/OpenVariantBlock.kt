/*
 * Opens one release variant for playback as a suspendable action. It checks that the source is
 * available, gets torrent metadata from a local cache or the server, and prepares files under the
 * engine lock. It then starts a file, asks the user to choose one, or fails. The selected hash,
 * file list, busy flag and automatic-play attempt all live on the model. The request number is
 * compared after the slow steps so that a newer open request takes over. During automatic play, a
 * failure is recorded and the next candidate is tried instead of the error being rethrown.
 */
package org.lanladex.app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CancellationException

internal suspend fun openVariantBlock(
    release: Release,
    model: LanladexModel,
    media: Media,
    request: Long,
    keepPlayer: Boolean,
    attempt: AutomaticPlay?,
) {
        try {
            // A release without an assetId is checked against the freshly refreshed source policy,
            // so a disabled source fails here before any metadata request is made.
            if (release.assetId == null) {
                model.refreshSourcePolicy()
                if (model.enabledRelease(release) == null) throw IOException("Источник сейчас недоступен.")
            }
            // The provider is kept only when it appears in publicSources; otherwise it is null,
            // which turns off the cached lookup below.
            val provider = release.metadataProvider?.takeIf { model.publicSources.contains(it) }
            val cachedMetadata =
                if (
                    release.isTorrent &&
                    !release.privateSource &&
                    release.mappedHash != null &&
                    release.serverMetadata &&
                    provider != null &&
                    media.mediaId != null
                ) {
                    // The cache read runs on the IO dispatcher and looks up the release's
                    // mappedHash with the provider; it runs only when mediaId and stableKey are
                    // both set, otherwise the result is null and the server path below runs
                    // instead.
                    withContext(Dispatchers.IO) {
                        media.mediaId?.let { mediaId ->
                            release.stableKey?.let { stableKey ->
                                cachedPublicTorrentMetadata(
                                    model,
                                    release,
                                    provider,
                                )
                            }
                        }
                    }
                } else {
                    null
                }
            // Cached metadata wins, so the server is asked only after a cache miss.
            val serverMetadata = cachedMetadata ?: run {
                val mediaId = media.mediaId
                if (release.serverMetadata && mediaId != null) {
                    try {
                        val metadata = model.accounts.call(
                            "/v1/media/$mediaId/variants/${release.id}/metadata",
                        ) as JSONObject
                        val returnedProvider = metadata.text("provider")
                        val torrent = metadata.text("torrent")
                        // Accept the torrent only when the server confirms the same public provider (or none on both sides).
                        val acceptedProvider =
                            (returnedProvider == null && release.metadataProvider == null) ||
                                (returnedProvider == release.metadataProvider &&
                                    model.publicSources.contains(returnedProvider))
                        // A rejected provider gives a null torrent, the same as having no
                        // metadata, so preparation goes ahead without server data.
                        if (acceptedProvider) torrent else null
                    } catch (error: IOException) {
                        // Failed fetches are only logged and then treated as no metadata; the
                        // status is 0 unless the error is an ApiFailure.
                        Log.d(
                            "LanladexPlayback",
                            "metadata_fetch_failed type=${error.javaClass.simpleName} status=${(error as? ApiFailure)?.status ?: 0}",
                        )
                        null
                    }
                } else {
                    null
                }
            }
            val prepared =
                if (release.isTorrent) {
                    // withContext runs inside withLock, so the lock stays held through the
                    // blocking preparation and serializes it with other holders of model.engine.
                    model.engine.withLock {
                        withContext(Dispatchers.IO) {
                            prepareTorrentMetadata(
                                release,
                                model,
                                attempt,
                                serverMetadata,
                                cachedMetadata,
                            )
                        }
                    }
                } else {
                    model.engine.withLock {
                        withContext(Dispatchers.IO) {
                            prepareEngineFiles()
                        }
                    }
                    // Non-torrent releases carry no metadata.
                    null
                }
            model.updateRutrackerAvailability()
            // The slow steps above may have let a newer request replace this one, so this returns
            // without touching the selection.
            if (!model.canOpenRelease(request)) return
            if (prepared != null) {
                Log.d(
                    "LanladexPlayback",
                    "peer_hints=${prepared.optInt("peer_hints")} metadata_local=${cachedMetadata != null} public_verified=${prepared.optBoolean("verified_public")}",
                )
            }
            // The hash is chosen in this order: the prepared hash, then assetId, then the release
            // id.
            model.selectedHash = prepared?.getString("hash") ?: release.assetId ?: release.id
            // This is non-null only when the prepared result has both verified_public and
            // resume_cache set to true.
            model.verifiedPublicHash =
                model.selectedHash.takeIf {
                    prepared?.optBoolean("verified_public") == true &&
                        prepared.optBoolean("resume_cache")
                }
            model.files = (
                prepared?.optJSONArray("files").array().map {
                    // getInt, getString and getLong throw on a missing key, and the catch below
                    // then treats that as a failed open.
                    VideoFile(it.getInt("index"), it.getString("path"), it.getLong("size"))
                }
            )
            // A non-torrent release gets one file with index 0, named after the media title, with
            // size bytes or 0. For a private episode, exactly one file must match the season and
            // episode, because singleOrNull returns null when there are zero or several matches.
            val selection = when {
                !release.isTorrent -> PlaySelection(
                    media,
                    release,
                    model.selectedHash,
                    VideoFile(0, media.title, release.bytes ?: 0L),
                )
                release.privateSource && media.kind == "episode" -> model.files.singleOrNull {
                    it.name.episodeFile(media.season, media.episode)
                }?.let { PlaySelection(media, release, model.selectedHash, it) }
                release.mappedHash == null && release.mappedIndex == null ->
                    model.files.singleOrNull()?.let {
                        PlaySelection(media, release, model.selectedHash, it)
                    }
                // The mapped index is used only when the mapping was made for the torrent actually
                // selected; a mapping for another hash gives no selection.
                release.mappedHash == model.selectedHash -> model.files.singleOrNull {
                    it.index == release.mappedIndex
                }?.let { PlaySelection(media, release, model.selectedHash, it) }
                else -> null
            }
            if (selection != null) {
                model.startFile(selection, request, null)
                return
            }
            // A movie with several files and no mapped index needs a manual choice. Automatic play
            // stops, and the app moves to the files screen only when keepPlayer is set.
            if (model.files.size > 1 && release.mappedIndex == null && media.kind == "movie") {
                model.stopAutomatic()
                if (keepPlayer) {
                    model.finishEpisodeSwitch()
                    model.go(Screen.FILES)
                }
                model.note = "Выберите видеофайл фильма."
                return
            }
            // Automatic attempts and mapped releases fail here. A manual open without a mapping
            // ends without starting anything.
            if (attempt != null || release.mappedIndex != null) {
                throw IOException("Не удалось подтвердить выбранный видеофайл.")
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so that it is never counted as a source failure.
            if (error is CancellationException) throw error
            val origin = error.stackTrace.firstOrNull()
            val originName = origin?.let { "${it.className}.${it.methodName}" }
            Log.i(
                "LanladexPlayback",
                "source_open_failed type=${error.javaClass.simpleName} at=$originName",
            )
            model.reportAttempt(true)
            // Only the model's current automatic attempt for the current request is handled here;
            // every other error goes back to the caller after it is reported.
            if (attempt == null || model.automaticPlay !== attempt || request != model.releaseRequest) {
                throw error
            }
            if (error is TorrentStorageException) {
                attempt.storageError = error.message
                // A storage error that is not limited to this variant removes every remaining
                // torrent candidate before play moves on.
                if (!error.onlyThisVariant) {
                    attempt.remaining.removeAll { it.isTorrent }
                }
            } else {
                model.observeStartup(release, 60_000L)
            }
            model.advanceAutomatic(attempt)
        } finally {
            // Busy is cleared only by the current request, so a superseded open leaves the newer
            // request's busy state alone.
            if (request == model.releaseRequest) model.busy = false
        }
    }

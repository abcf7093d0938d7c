/*
 * Keeps one LanladexModel in a ViewModelStore owned by the application. That store is shared by
 * phone activities, cast controls and the watch bridge, and it is cleared once none of them is
 * attached. At startup it sets up NativeBridge trust. As Coil's ImageLoaderFactory, it builds the
 * app-wide image loader with disk and memory caches.
 */
package org.lanladex.app

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

class LanladexApplication : Application(), ImageLoaderFactory {
    private val phoneModels = ViewModelStore()
    /**
     * Each attachPhoneActivity must be paired with one detachPhoneActivity, or the count never
     * returns to zero.
     */
    private var phoneActivities = 0
    private var castControlsAttached = false
    private var watchBridgeAttached = false

    private fun phoneModel(): LanladexModel {
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(this)
        // The provider returns the instance already in the store, so every caller gets the same
        // model until the store is cleared.
        return ViewModelProvider.create(phoneModels, factory)[LanladexModel::class.java]
    }

    internal fun attachPhoneActivity(): LanladexModel {
        phoneActivities += 1
        return phoneModel()
    }

    internal fun detachPhoneActivity(changingConfigurations: Boolean) {
        phoneActivities -= 1
        // On a configuration change the activity is recreated and attaches again, so the model is
        // kept.
        if (!changingConfigurations) {
            clearUnusedPhoneModel()
        }
    }

    internal fun attachCastControls(): LanladexModel {
        castControlsAttached = true
        return phoneModel()
    }

    internal fun detachCastControls() {
        castControlsAttached = false
        clearUnusedPhoneModel()
    }

    internal fun attachWatchBridge(): LanladexModel {
        watchBridgeAttached = true
        return phoneModel()
    }

    internal fun detachWatchBridge() {
        watchBridgeAttached = false
        clearUnusedPhoneModel()
    }

    // The shared model lives only while some activity, cast controls or the watch bridge uses it.
    private fun clearUnusedPhoneModel() {
        if (phoneActivities == 0 && !castControlsAttached && !watchBridgeAttached) {
            // Clearing calls onCleared on the model, and the next phoneModel call creates a fresh
            // one.
            phoneModels.clear()
        }
    }

    override fun onCreate() {
        super.onCreate()
        NativeBridge.initializeTrust(this)
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("posters"))
                    .maxSizeBytes(96L * 1024 * 1024)
                    .build()
            }
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.12)
                    .build()
            }
            .respectCacheHeaders(true)
            .build()
    }
}

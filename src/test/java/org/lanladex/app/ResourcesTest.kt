package org.lanladex.app

import android.app.Application
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resource table gives each resource the id that the app's own R.java holds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun idsOfRJavaResolve() {
        // The app is installed under the flavour's id and version; R stays in org.lanladex.app.
        assertEquals(BuildConfig.APPLICATION_ID, context.packageName)
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        assertEquals(BuildConfig.VERSION_CODE.toLong() to BuildConfig.VERSION_NAME, info.longVersionCode to info.versionName)
        assertEquals("Vokko", context.getString(R.string.app_name))
        assertEquals("vokko_wordmark", context.resources.getResourceEntryName(R.drawable.vokko_wordmark))
        assertEquals("Theme.Vokko", context.resources.getResourceEntryName(R.style.Theme_Vokko))
        for (platform in CastDevicePlatform.values()) {
            assertNotNull(platform.name, ContextCompat.getDrawable(context, platform.icon))
        }
    }
}

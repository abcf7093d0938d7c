package org.lanladex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CastDevicePlatformTest {
    @Test
    fun namesAndKindsMapToPlatforms() {
        assertEquals(CastDevicePlatform.UBUNTU, castDevicePlatform("LanlaDex-Ubuntu 22.04", "desktop"))
        assertEquals(CastDevicePlatform.LG_WEBOS, castDevicePlatform("LG webOS TV", null))
        assertEquals(CastDevicePlatform.ANDROID_TV, castDevicePlatform("Anything", "tv"))
        assertEquals(CastDevicePlatform.MINT, castDevicePlatform("linux mint", null))
        assertEquals(CastDevicePlatform.LINUX, castDevicePlatform("linux box", "desktop"))
        assertEquals(CastDevicePlatform.POP_OS, castDevicePlatform("pop-os", null))
        // a kind that is neither desktop nor tv stops before the name checks
        assertNull(castDevicePlatform("Windows laptop", "phone"))
    }
}

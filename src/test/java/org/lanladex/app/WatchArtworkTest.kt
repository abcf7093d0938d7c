/*
 * Checks watchPosterTga, which turns 128 × 160 RGB pixels into a palette TGA: a 64-byte header,
 * 256 four-byte palette entries, then one index byte per pixel, chosen by ordered dithering to
 * 3-3-2 levels.
 */
package org.lanladex.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WatchArtworkTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun tgaHeaderPaletteAndSize() {
        val tga = watchPosterTga(IntArray(128 * 160))
        // Pixel indices therefore start at 64 + 1024 = 1088, the offset used below.
        assertEquals(64 + 256 * 4 + 128 * 160, tga.size)
        assertArrayEquals(
            bytes(46, 1, 1, 0, 0, 0, 1, 32, 0, 0, 0, 0, 128, 0, 160, 0, 8, 32, 'S'.code, 'O'.code, 'M'.code, 'H'.code, 128),
            tga.copyOfRange(0, 23),
        )
        // palette entries are B, G, R, A for rrrgggbb indices
        assertArrayEquals(bytes(0, 0, 0, 255), tga.copyOfRange(64, 68))
        // Index 0b10101110 is red 5 of 7, green 3 of 7 and blue 2 of 3, so 5 × 255 / 7 ≈ 182, 3 ×
        // 255 / 7 ≈ 109 and 2 × 255 / 3 = 170.
        assertArrayEquals(bytes(170, 109, 182, 255), tga.copyOfRange(64 + 0b101_011_10 * 4, 64 + 0b101_011_10 * 4 + 4))
        assertArrayEquals(bytes(255, 255, 255, 255), tga.copyOfRange(64 + 255 * 4, 64 + 256 * 4))
        assertEquals(0, tga[1088].toInt())
        // Any pixel count other than 128 × 160 is refused.
        assertThrows(IllegalArgumentException::class.java) { watchPosterTga(IntArray(100)) }
    }

    @Test
    fun pixelsAreDitheredTo332Indices() {
        val pixels = IntArray(128 * 160) { 0xC8C8C8 }
        pixels[2] = 0xFFFFFF
        pixels[3] = 0xFF0000
        pixels[4] = 0x0000FF
        pixels[5] = 0x000000
        val tga = watchPosterTga(pixels)
        // pixel 1 has dither offset 0: 200 gives (1400 + 127) / 255 = 5 for red and green, 2 for blue
        assertEquals(0b101_101_10, tga[1088 + 1].toInt() and 255)
        // row 3, column 0 has the largest offset, 7
        assertEquals(0b110_110_11, tga[1088 + 3 * 128].toInt() and 255)
        // Pure white, red and blue keep their full levels whatever the dither offset.
        assertEquals(255, tga[1088 + 2].toInt() and 255)
        assertEquals(0b111_000_00, tga[1088 + 3].toInt() and 255)
        assertEquals(0b000_000_11, tga[1088 + 4].toInt() and 255)
        assertEquals(0, tga[1088 + 5].toInt())
    }
}

/*
 * Checks helpers in Util and UIUtil: digit counts, code-point ranges, array reversal, zero
 * padding, locale separators and text measures. Util caches separators after their first use.
 * tearDown restores the default locale and clears that cache, so the next test sees neither
 * change.
 */
package com.syviren.chimecounter

import android.graphics.Paint
import android.graphics.Rect
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.Locale

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class UtilTest {

    /**
     * This is read when the test instance is made, before the test changes the default locale.
     */
    private val locale = Locale.getDefault()

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        Util.dbgClearSeps()
    }

    @Test
    fun digitsCodePointsAndReversal() {
        assertEquals(listOf(1, 3, 4), listOf(1, 999, 1000).map { Util.nDigits(it) })
        // toUnicode includes both ends, and it runs downwards when the first code point is the
        // larger one.
        assertArrayEquals(arrayOf("\u0391", "\u0392", "\u0393"), Util.toUnicode(0x391, 0x393))
        assertArrayEquals(arrayOf("\u0393", "\u0392", "\u0391"), Util.toUnicode(0x393, 0x391))
        assertArrayEquals(arrayOf(4, 3, 2, 1), Util.reverse(arrayOf(1, 2, 3, 4)))
        // With an odd length, the middle element stays in place.
        assertArrayEquals(arrayOf(5, 4, 3, 2, 1), Util.reverse(arrayOf(1, 2, 3, 4, 5)))
        assertEquals(24, Greeks.GREEKS.size)
        assertEquals("007", 7.lz(3))
        // lz pads to the given width but never cuts a longer number.
        assertEquals("1234", 1234.lz(3))
        assertEquals(2L, 5L.min(2L))
    }

    @Test
    fun separatorsFollowTheLocale() {
        Locale.setDefault(Locale.US)
        Util.dbgClearSeps()
        assertEquals(":", Util.hMinSeparator())
        assertEquals(":", Util.minSSeparator())
        assertEquals('.', Util.decimalSeparator())
        Locale.setDefault(Locale("fi", "FI"))
        assertEquals(":", Util.minSSeparator()) // kept until cleared
        Util.dbgClearSeps()
        // Once the cache is cleared, Finnish separators come through: a period between hours and
        // minutes and between minutes and seconds, and a comma for decimals.
        assertEquals(".", Util.hMinSeparator())
        assertEquals(".", Util.minSSeparator())
        assertEquals(',', Util.decimalSeparator())
    }

    @Test
    fun fontHeightsAndCachedMeasures() {
        val paint = Paint()
        paint.textSize = 40f
        assertEquals(paint.descent() - paint.ascent(), UIUtil.getFontHeight(paint), 0f)
        // Ascent is negative, so this working height is the descent less the ascent's size.
        assertEquals(paint.descent() + paint.ascent(), UIUtil.getWorkingFontHeight(paint), 0f)
        assertEquals(paint.measureText("12:34"), UIUtil.measureText(paint, "12:34"), 0f)

        val bounds = Rect()
        UIUtil.getTextBounds(paint, "12:34", bounds)
        val first = Rect(bounds)
        assertTrue(first.width() > 0)
        // bounds is overwritten with other values before the second call, and getting the first
        // bounds back shows that the call fills in the whole rectangle.
        bounds.set(0, 0, 1, 1)
        UIUtil.getTextBounds(paint, "12:34", bounds)
        assertEquals(first, bounds)
    }
}

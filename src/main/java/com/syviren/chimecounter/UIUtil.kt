package com.syviren.chimecounter

import android.graphics.Paint
import android.graphics.Rect
import kotlin.math.abs

// Stuff to help out with the user interface.
@Suppress("unused")
object UIUtil {

    private val mCachedSizes = HashMap<String, Rect>()
    private val mCachedWidths = HashMap<String, Float>()

    // Returns the full font height, the magnitude of the ascent plus the descent.
    fun getFontHeight(paint: Paint): Float {
        return (abs(paint.ascent()) + paint.descent())
    }

    // Returns the signed sum of the ascent and the descent.
    fun getWorkingFontHeight(paint: Paint): Float {
        // Ascent is negative, so this is descent minus the ascent's magnitude, e.g. -10 + 3 = -7.
        return (paint.ascent() + paint.descent())
    }

    private fun makeKey(p: Paint, s: String): String {
        // The key is the text followed by the text size, so "12" at 14.0 gives "1214.0". Other
        // Paint settings are not part of it.
        return s + p.textSize.toString()
    }

    fun getTextBounds(p: Paint, s: String, r: Rect) {
        val bounds: Rect
        val key: String = makeKey(p, s)
        val cached = mCachedSizes[key]
        if (cached == null) {
            // Not cached.
            bounds = Rect()
            p.getTextBounds(s, 0, s.length, bounds)
            mCachedSizes[key] = bounds
        } else {
            bounds = cached
        }

        // The fields are copied so callers cannot alter the cached Rect.
        r.left = bounds.left
        r.top = bounds.top
        r.right = bounds.right
        r.bottom = bounds.bottom
    }

    fun measureText(p: Paint, s: String): Float {
        var width: Float?
        val key: String = makeKey(p, s)
        width = mCachedWidths[key]
        if (width == null) {
            // Not cached.
            width = p.measureText(s, 0, s.length)
            mCachedWidths[key] = width
        }

        return width
    }
}

/*
 * Checks that ElasticTextView picks the largest text size at which a sample string fits inside its
 * padded box. fits measures the sample with a copy of the view's paint at a given size, then
 * compares its width and its ascent-to-bottom height with the space inside the padding.
 * assertLargestThatFits requires that the chosen size fits and that a size 2 pixels larger does
 * not.
 */
package com.syviren.chimecounter

import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

// Real font metrics, so that sizes can be told to fit or not.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ElasticTextViewTest {

    private fun fits(view: TextView, sample: String, size: Float): Boolean {
        // A copy is used, so changing its size leaves the view's own paint alone.
        val paint = Paint(view.paint)
        paint.textSize = size
        val metrics = paint.fontMetrics
        return paint.measureText(sample) < view.measuredWidth - view.paddingLeft - view.paddingRight &&
            -metrics.ascent + metrics.bottom < view.measuredHeight - view.paddingTop - view.paddingBottom
    }

    private fun assertLargestThatFits(view: TextView, sample: String) {
        assertTrue(fits(view, sample, view.textSize))
        // Fitting at s but not at s + 2 puts the chosen size within 2 pixels below the true
        // largest fit.
        assertFalse(fits(view, sample, view.textSize + 2))
    }

    @Test
    fun theCountAndTheLetterTakeTheLargestSizeThatFits() {
        resetCountModel()
        Audio.destroy()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(250, 0) }
        val activity = Robolectric.buildActivity(CounterActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The count is fitted for three digits, the largest count, and the letter is fitted for
        // Omega.
        assertLargestThatFits(activity.findViewById<ElasticTextView>(R.id.count), "999")
        assertLargestThatFits(activity.findViewById<ElasticTextView>(R.id.project_text), "\u03A9")
    }

    @Test
    fun paddingShrinksTheTextAndNoSizeKeepsTwentyPixels() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.sampleText, "12:34").build()
        val view = ElasticTextView(RuntimeEnvironment.getApplication(), attrs)
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // With no size to fit into, the view keeps 20 pixels.
        assertEquals(20f, view.textSize, 0f)

        val exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)
        view.measure(exactly, exactly)
        val unpadded = view.textSize
        assertLargestThatFits(view, "12:34")
        // Padding of 40 on each side leaves a 120 by 120 box inside the 200 by 200 view, so the
        // fitted size drops.
        view.setPadding(40, 40, 40, 40)
        view.measure(exactly, exactly)
        assertLargestThatFits(view, "12:34")
        assertTrue(view.textSize < unpadded)
    }

    @Test
    fun withoutSampleTextTheDefaultSampleIsFitted() {
        val view = ElasticTextView(RuntimeEnvironment.getApplication(),
            Robolectric.buildAttributeSet().build())
        val exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)
        view.measure(exactly, exactly)
        // With no sampleText given, DEFAULT_SAMPLE_TEXT is what gets fitted.
        assertLargestThatFits(view, ElasticTextView.DEFAULT_SAMPLE_TEXT)
    }
}

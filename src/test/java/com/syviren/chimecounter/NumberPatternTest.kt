/*
 * Tests NumberPattern, a view group built from a pattern string whose bar-separated pieces become
 * numbers or text. A number is given as a maximum or as a min-max range. inflate builds a view
 * with a 300 by 100 box and a listener that records in heard every view that reports a change, so
 * a test can check both values and notifications. tap and drag send touch events at a child's
 * horizontal middle, then run the main looper for a second.
 */
package com.syviren.chimecounter

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

// Real font metrics, so that the numbers get a size to be tapped in.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class NumberPatternTest {

    private val heard = ArrayList<View>()

    @Before
    fun setUp() {
        // Util caches separators, so clearing the cache lets the separator check read the current
        // locale.
        Util.dbgClearSeps()
    }

    /** A NumberPattern as a layout inflates it, laid out at 300 x 100. */
    private fun inflate(pattern: String): NumberPattern {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.pattern, pattern)
            .addAttribute(R.attr.widthSample, "00:00")
            .build()
        val view = NumberPattern(RuntimeEnvironment.getApplication(), attrs)
        // mNPL receives NumberPattern's change reports, and heard keeps them in call order.
        view.mNPL = object : NumberPatternListener {
            override fun numberChanged(v: View) {
                heard.add(v)
            }
        }
        // Measuring and laying out gives the children their heights, which taps and drags are
        // placed by.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 300, 100)
        return view
    }

    private fun touch(v: View, action: Int, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, v.width / 2f, y, 0)
        v.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun tap(v: View, y: Float) {
        touch(v, MotionEvent.ACTION_DOWN, y)
        touch(v, MotionEvent.ACTION_UP, y)
        // Idling a second lets any work the touch posts to the main thread run before values are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun drag(v: View, fromY: Float, toY: Float) {
        touch(v, MotionEvent.ACTION_DOWN, fromY)
        touch(v, MotionEvent.ACTION_MOVE, toY)
        touch(v, MotionEvent.ACTION_UP, toY)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun patternGivesNumbersAndTheLocaleSeparatorInOrder() {
        val view = inflate("12|:|59")
        assertEquals(3, view.childCount)
        val hours = view.getChildAt(0) as NPNumberView
        val sep = view.getChildAt(1) as NPTextView
        val minutes = view.getChildAt(2) as NPNumberView
        // Children get ids 1 to 3 in pattern order. The colon shows as the locale's
        // minutes-seconds separator, and a bare 12 or 59 means a range from 0 up to that number.
        assertEquals(listOf(1, 2, 3), (0 until 3).map { view.getChildAt(it).id })
        assertEquals(0 to 12, hours.mMinValue to hours.mMaxValue)
        assertEquals(Util.minSSeparator(), sep.mText)
        assertEquals(0 to 59, minutes.mMinValue to minutes.mMaxValue)
        assertTrue(hours.height > 0 && minutes.height > 0)
    }

    @Test
    fun aBarredRangeStartsAtItsMinimum() {
        val view = inflate("|5-10|")
        val number = view.getChildAt(0) as NPNumberView
        assertEquals(5 to 10, number.mMinValue to number.mMaxValue)
        // A range starts at its minimum, 5. A lower-half tap would step down, but 5 is the floor,
        // so the value stays.
        assertArrayEquals(intArrayOf(5), view.getValues())
        tap(number, number.height * 0.9f)
        assertArrayEquals(intArrayOf(5), view.getValues())
    }

    @Test
    fun tapsOnUpperAndLowerHalvesStepWithinRange() {
        val view = inflate("12|:|59")
        val hours = view.getChildAt(0)
        // Upper-half taps step up and lower-half taps step down: two ups from 0 give 2, and one
        // down gives 1. The NumberPattern itself is reported once per step.
        tap(hours, hours.height * 0.25f)
        tap(hours, hours.height * 0.25f)
        assertArrayEquals(intArrayOf(2, 0), view.getValues())
        tap(hours, hours.height * 0.75f)
        assertArrayEquals(intArrayOf(1, 0), view.getValues())
        assertEquals(listOf<View>(view, view, view), heard)

        view.setValues(intArrayOf(12, 0))
        // At the maximum of 12, another up is refused and nothing is reported.
        tap(hours, hours.height * 0.25f)
        assertArrayEquals(intArrayOf(12, 0), view.getValues())
        assertEquals(3, heard.size)
    }

    @Test
    fun verticalScrollsStepByMoreAndClamp() {
        val view = inflate("12|:|59")
        val minutes = view.getChildAt(2)
        val h = minutes.height.toFloat()
        // 0.9h − 0.5h = 0.4h; 0.4 × 59 = 23.6, half of that is 11.8, and truncating gives 11.
        drag(minutes, h * 0.9f, h * 0.5f)
        // Scrolled 0.4 of the height: half of that share of 59, truncated.
        assertEquals(11, view.getValues()[1])
        // A drag far past the top clamps at 59, and a drag far the other way clamps at 0.
        drag(minutes, h * 0.9f, -5 * h)
        assertEquals(59, view.getValues()[1])
        drag(minutes, 0f, 10 * h)
        assertEquals(0, view.getValues()[1])
    }

    @Test
    fun valuesMinimumAndEnabledActOnTheNumbers() {
        val view = inflate("12|:|59")
        // Values out of range clamp to 12 and 0, and the extra third value is ignored. Neither
        // setValues nor setMinValue notifies the listener.
        view.setValues(intArrayOf(99, -4, 7))
        assertArrayEquals(intArrayOf(12, 0), view.getValues())
        view.setValues(intArrayOf(3, 10))
        // Index 1 raises the minutes minimum to 20, which pulls the value 10 up to 20. Index 5
        // names no number and changes nothing.
        view.setMinValue(1, 20)
        view.setMinValue(5, 30)
        assertArrayEquals(intArrayOf(3, 20), view.getValues())
        assertTrue(heard.isEmpty())

        // Disabling the pattern disables each number in it, and a tap then changes nothing.
        view.isEnabled = false
        assertFalse(view.getChildAt(0).isEnabled)
        assertFalse(view.getChildAt(2).isEnabled)
        tap(view.getChildAt(0), 5f)
        assertArrayEquals(intArrayOf(3, 20), view.getValues())
    }

    @Test
    fun patternGrammarAndItsFailures() {
        // A bare 3 becomes the range 0-3, and text keeps its trailing space. An empty pattern
        // fails, and so does a range without an upper end.
        val pieces = NumberPattern.PP_PATTERN.parse("|5-10|ab 3").result<List<NumberPattern.Piece>>()
        assertEquals(listOf("5-10", "ab ", "0-3"), pieces.map { it.toString() })
        assertFalse(NumberPattern.PP_PATTERN.parse("").success())
        assertFalse(NumberPattern.PP_PATTERN.parse("|5-|").success())
        // The pattern |x| leaves the view with no children at all.
        assertEquals(0, inflate("|x|").childCount)
    }
}

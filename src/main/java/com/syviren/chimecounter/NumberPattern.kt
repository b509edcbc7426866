/*
 * Builds a horizontal row of number and text child views from a pattern string read from XML
 * attributes, then fits their font size to the space the row is given. A small parser grammar in
 * the companion turns the pattern into Piece objects, and processPattern turns each Piece into an
 * NPNumberView or an NPTextView. During onMeasure, adjustFontSizes searches for the largest text
 * size that fits and passes it to each child. Number children report changes through this view,
 * which forwards them to mNPL. Callers read or write the numbers as an array in child order.
 */
package com.syviren.chimecounter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.syviren.chimecounter.Parse.IParser

class NumberPattern : LinearLayout, NumberPatternListener {
    constructor(context: Context) : super(context) {
        Log.d(TAG, "bad constructor")
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : super(context, attrs, defStyle) {
        // initPaints runs before initAttrs because processPattern, called from initAttrs, copies
        // mMain.typeface into each child.
        initPaints()
        initAttrs(context, attrs)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    /**
     * Common interface for the child views, so processPattern and setChildFonts can style any
     * piece without knowing whether it shows a number or text.
     */
    interface PatternView {
        fun setPlusSymSize(textSize: Float)
        fun setMinusSymSize(textSize: Float)
        fun setMainSize(textSize: Float)
        fun setContentPrefix(prefix: String)
        fun isNumber(): Boolean
        fun setColor(c: Int)
        fun setSymColors(enabled: Int, disabled: Int)
        fun setTypeface(tf: Typeface)
        fun getValue(): Int
        fun setValue(value: Int)
    }

    /**
     * Receives numberChanged with this whole pattern as the view whenever any number child
     * changes.
     */
    var mNPL: NumberPatternListener? = null
    private var mPattern = ""
    /**
     * Text measured in adjustFontSizes to judge the width the row needs at a trial size.
     */
    private var mWidthSample = ""

    private var mMain = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mPlusSym = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mMinusSym = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mShared = Rect()
    private var mBest = Rect()
    private var mMainColor = Color.WHITE
    private var mEnabledColor = Color.WHITE
    private var mDisabledColor = Color.GRAY

    /**
     * Count of number pieces, raised in processPattern; it sets the size of the array from
     * getValues.
     */
    private var mNNumbers = 0

    /**
     * One parsed element: a number ranging from mMinValue to mMaxValue when mIsNumber is set,
     * otherwise literal text in mText.
     */
    class Piece {
        var mIsNumber = false
        var mMinValue = 0
        var mMaxValue = 0
        var mText = ""
        /**
         * Bare digits in the pattern land here, so the range starts at 0; for example 59 gives
         * 0-59.
         */
        constructor(maxValue: Int) {
            mIsNumber = true
            mMaxValue = maxValue
        }
        constructor(min: Int, max: Int) {
            mIsNumber = true
            mMinValue = min
            mMaxValue = max
        }
        constructor(text: String) {
            mText = text
        }
        override fun toString(): String {
            return if (mIsNumber) "$mMinValue-$mMaxValue" else mText
        }
    }
    private class PPStr(name: String, regex: String) : Parse.Id(name, regex) {
        override fun parse(s: String): Parse.Result {
            val r = super.parse(s)
            return if (r.success()) Parse.Result.success(Piece(r.result() as String), r.mRest) else r
        }
    }
    private class PPInt(name: String, regex: String) : Parse.Id(name, regex) {
        override fun parse(s: String): Parse.Result {
            var r = super.parse(s)
            if (r.success()) {
                val i = Integer.parseInt(r.result() as String)
                r = Parse.Result.success(Piece(i), r.mRest)
            }
            return r
        }
    }
    /**
     * A bar-bracketed colon yields the text from Util.minSSeparator() rather than the colon
     * itself.
     */
    private class PPColonDot(name: String, regex: String) : Parse.Id(name, regex) {
        override fun parse(s: String): Parse.Result {
            var r = super.parse(s)
            if (r.success()) {
                val text = Util.minSSeparator()
                r = Parse.Result.success(Piece(text), r.mRest)
            }
            return r
        }
    }
    /**
     * Parses digits, dash, digits; items 0 and 2 of the sequence result are the bounds and item 1
     * is the dash.
     */
    private class PPRange(ordered: Array<IParser>) : Parse.SeqOf(ordered) {
        override fun parse(s: String): Parse.Result {
            var r = super.parse(s)
            if (r.success()) {
                val pl = r.result() as Array<Any>
                val minValue = Integer.parseInt(pl[0] as String)
                val maxValue = Integer.parseInt(pl[2] as String)
                r = Parse.Result.success(Piece(minValue, maxValue), r.mRest)
            }
            return r
        }
    }
    companion object {
        val TAG = NumberPattern::class.java.simpleName
        val PLUS_SYM_FACTOR = 0.6f
        val MINUS_SYM_FACTOR = 0.7f
        /**
         * Excludes digits and the bar, so a bar can only begin a bracketed piece.
         */
        private val PP_SEP = PPStr("SEP", "[^0-9|]+")
        private val PP_MAXVAL = PPInt("MAXVAL", "\\d+")
        private val PP_NORMAL: IParser = Parse.OneOf(arrayOf(PP_MAXVAL, PP_SEP))
        private val PP_COLONDOT = PPColonDot("COLONDOT", ":")
        private val PP_DASH = Parse.Id("DASH", "-")
        private val PP_DIGITS = Parse.Id("DIGITS", "\\d+")
        private val PP_RANGE = PPRange(arrayOf(PP_DIGITS, PP_DASH, PP_DIGITS))
        private val PP_SPECIAL: IParser = Parse.OneOf(arrayOf(PP_RANGE, PP_COLONDOT))
        private val PP_BAR = Parse.Id("BAR", "[|]")
        private val PP_BARRED: IParser = Parse.Bracketed(PP_BAR, PP_SPECIAL, PP_BAR)
        private val PP_PIECE: IParser = Parse.OneOf(arrayOf(PP_BARRED, PP_NORMAL))
        /**
         * For example "|1-12||:|59" gives a 1-12 number, the separator text, and a 0-59 number,
         * while a bare colon outside bars is matched by PP_SEP as literal text.
         */
        internal val PP_PATTERN = Parse.OneOrMore<Piece>(PP_PIECE)
    }

    private fun initAttrs(context: Context, attrs: AttributeSet) {
        mMainColor = ContextCompat.getColor(context, R.color.customText)
        // The enabled symbol color starts equal to the main text color.
        mEnabledColor = mMainColor
        mDisabledColor = ContextCompat.getColor(context, R.color.customTextDisabled)
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.NumberPattern, 0, 0)
        try {
            mPattern = a.getString(R.styleable.NumberPattern_pattern) ?: ""
            mWidthSample = a.getString(R.styleable.NumberPattern_widthSample) ?: ""
            val r = processPattern(context)
            // A pattern that fails to parse only logs the error and leaves the row without
            // children.
            if (!r.success()) Log.d(TAG, r.mError)
        } finally {
            a.recycle()
        }
    }

    private fun processPattern(context: Context): Parse.Result {
        val r = PP_PATTERN.parse(mPattern)
        if (r.success()) {
            // Child ids are assigned 1, 2, 3 and so on in pattern order.
            var id = 1
            @Suppress("UNCHECKED_CAST")
            val pl = r.result() as ArrayList<Piece>
            for (p in pl) {
                val pv: View
                val npv: PatternView
                if (p.mIsNumber) {
                    val v = NPNumberView(context, p.mMinValue, p.mMaxValue)
                    // The number child reports to this view, which relays the change to mNPL.
                    v.mNPL = this
                    pv = v
                    npv = v
                    mNNumbers++
                } else {
                    val v = NPTextView(context, p.mText)
                    pv = v
                    npv = v
                }
                pv.layoutParams = LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                npv.setColor(mMainColor)
                npv.setSymColors(mEnabledColor, mDisabledColor)
                npv.setTypeface(mMain.typeface)
                pv.id = id++
                addView(pv)
            }
        }
        return r
    }

    private fun initPaints() {
        val tf = Typeface.create("sans-serif-black", Typeface.BOLD)
        mMain.typeface = tf
        mMain.textAlign = Paint.Align.CENTER
        mPlusSym = Paint(Paint.ANTI_ALIAS_FLAG)
        mPlusSym.typeface = tf
        mPlusSym.textAlign = Paint.Align.CENTER
        mMinusSym = Paint(Paint.ANTI_ALIAS_FLAG)
        mMinusSym.typeface = tf
        mMinusSym.textAlign = Paint.Align.CENTER
    }

    /**
     * Passes this pattern instead of the child view, so listeners see the whole row.
     */
    override fun numberChanged(v: View) {
        mNPL?.numberChanged(this)
    }

    /**
     * Passes the enabled state on to each child view.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        val kids = (0 until childCount).map { getChildAt(it) }
        for (kid in kids) kid.isEnabled = enabled
    }

    /**
     * Collects the values of number children in child order and skips text children; for the 1-12
     * and 0-59 example the result has two entries.
     */
    fun getValues(): IntArray {
        var i = 0
        val result = IntArray(mNNumbers)
        val kids = (0 until childCount).map { getChildAt(it) }
        for (kid in kids) {
            if (kid is NPNumberView) {
                result[i++] = kid.getValue()
            }
        }
        return result
    }

    /**
     * Writes values in the same order as getValues; values needs at least one entry per number
     * child, or the indexing throws.
     */
    fun setValues(values: IntArray) {
        var i = 0
        val kids = (0 until childCount).map { getChildAt(it) }
        for (kid in kids) {
            if (kid is NPNumberView) {
                kid.setValue(values[i++])
            }
        }
    }

    /**
     * index counts number children only, so index 1 is the second number even if text children lie
     * between; an index past the last number changes nothing.
     */
    fun setMinValue(index: Int, minValue: Int) {
        var i = 0
        for (j in 0 until childCount) {
            val v = getChildAt(j)
            if (v is NPNumberView) {
                if (i == index) {
                    v.setMinValue(minValue)
                    break
                }
                i++
            }
        }
    }

    /**
     * A maxW or maxH of zero, as when a measure spec carries no size, falls back to a fixed size
     * of 20.
     */
    private fun adjustFontSizes(maxW: Int, maxH: Int) {
        if ((maxW != 0) && (maxH != 0)) {
            // Binary search for the largest text size that fits in maxW x maxH.
            var tBest = 0f
            // Starts from the smaller side with a step of half of it: for maxW 200 and maxH 100, s
            // tries 100, then moves up or down by 50, 25, 12.5 and so on, stopping once the step
            // drops below 1.
            var s = Math.min(maxW, maxH).toFloat()
            var diff = s / 2
            while (diff >= 1) {
                mMain.textSize = s
                mPlusSym.textSize = s * PLUS_SYM_FACTOR
                mMinusSym.textSize = s * MINUS_SYM_FACTOR
                val workW = UIUtil.measureText(mMain, mWidthSample)
                val fw = mMain.fontMetrics
                val pw = mPlusSym.fontMetrics
                // The needed height is the main line height plus the plus-symbol line height, each
                // measured from ascent to bottom.
                val workH = fw.bottom - fw.ascent + pw.bottom - pw.ascent
                var dir = 1f
                // Both strict checks must pass for a trial size to count; a fit moves the next
                // trial up and a miss moves it down.
                if ((workW < maxW) && (workH < maxH)) {
                    mBest.set(mShared)
                    tBest = s
                } else {
                    dir = -1f
                }
                s = Math.floor((s + dir * diff).toDouble()).toFloat()
                diff /= 2
            }
            // If no trial fit, tBest stays 0 and all three sizes become 0.
            mMain.textSize = tBest
            mPlusSym.textSize = tBest * PLUS_SYM_FACTOR
            mMinusSym.textSize = tBest * MINUS_SYM_FACTOR
        } else {
            mMain.textSize = 20f
            mPlusSym.textSize = 20f * PLUS_SYM_FACTOR
            mMinusSym.textSize = 20f * MINUS_SYM_FACTOR
        }
        setChildFonts(mMain.textSize, mPlusSym.textSize, mMinusSym.textSize)
    }

    private fun setChildFonts(mainSize: Float, plusSize: Float, minusSize: Float) {
        val kids = (0 until childCount).map { getChildAt(it) }
        for (kid in kids) {
            // Every child is cast to PatternView; processPattern adds only NPNumberView and
            // NPTextView children and treats each as a PatternView.
            val npv = kid as PatternView
            npv.setMainSize(mainSize)
            npv.setPlusSymSize(plusSize)
            npv.setMinusSymSize(minusSize)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wSize = MeasureSpec.getSize(widthMeasureSpec)
        val hSize = MeasureSpec.getSize(heightMeasureSpec)
        // Font fitting uses the space inside the padding.
        val maxW = wSize - (paddingLeft + paddingRight)
        val maxH = hSize - (paddingTop + paddingBottom)
        adjustFontSizes(maxW, maxH)
        // Fonts are set before super.onMeasure so the children measure with the new sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
    override fun shouldDelayChildPressedState() = false
}

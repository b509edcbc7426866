package com.syviren.chimecounter

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import kotlin.math.floor

/**
 * TextView that scales its font size to fit its bounds.
 */
class ElasticTextView : TextView {
    private var mSampleText: String = DEFAULT_SAMPLE_TEXT
    private val mMain: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * This constructor skips init, so the default sample text and the default Paint typeface are
     * used.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
                        : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        setTextColor(ContextCompat.getColor(context, R.color.customText))
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ElasticTextView, 0, 0)
        try {
            // A missing attribute keeps the default sample text.
            mSampleText = a.getString(R.styleable.ElasticTextView_sampleText) ?: DEFAULT_SAMPLE_TEXT
        } finally {
            a.recycle()
        }

        mMain.typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        mMain.textAlign = Paint.Align.CENTER
    }

    /**
     * Adjust font sizes to available space.
     *
     * @param widthRequested the available width inside the padding.
     * @param heightRequested the available height inside the padding.
     */
    private fun adjustFontSizes(widthRequested: Int, heightRequested: Int) {
        // fallback size while the View has no size yet
        var best = 20f

        // A zero size keeps the 20px fallback. A negative size, where padding exceeds the space,
        // never fits either.
        if (widthRequested != 0 && heightRequested != 0) {
            val h = heightRequested.toFloat()
            var sz = h
            var rate = sz / 2

            // binary search for the largest size that fits
            while (rate >= 1) {
                mMain.textSize = sz
                val mainW = UIUtil.measureText(mMain, mSampleText)
                val fm = mMain.fontMetrics
                // The ascent is negative above the baseline, so this is the total glyph height.
                val mainH = -fm.ascent + fm.bottom
                val szInc = mainW < widthRequested && mainH < h
                if (szInc) {
                    best = sz
                }
                val dir = if (szInc) 1 else -1
                sz = floor(sz + dir * rate)
                rate /= 2
            }
        }

        this.typeface = mMain.typeface
        // best is in pixels, so this skips any scaling by sp or dp.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, best)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        adjustFontSizes(
            View.MeasureSpec.getSize(widthSpec) - (paddingLeft + paddingRight),
            View.MeasureSpec.getSize(heightSpec) - (paddingTop + paddingBottom)
        )
        // The font is set before the base measure so the measured size matches.
        super.onMeasure(widthSpec, heightSpec)
    }

    companion object {

        internal val TAG = "ElasticTextView"

        internal val DEFAULT_SAMPLE_TEXT = "WMWMWWMWMW"
    }
}

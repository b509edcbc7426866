/*
 * Draws a clamped integer counter as a zero-padded number, with a plus sign below it and a minus
 * sign above it, and changes the value by taps or vertical drags. The NumberPattern.PatternView
 * setters store paints, colours and sizes that onMeasure and onDraw read, and the size setters
 * request a new layout. Touches pass through a GestureDetectorCompat to the inner MGestures
 * listener, which calls changeValue. changeValue clamps the value, updates the content
 * description, notifies mNPL and redraws. setValue and setMinValue also clamp and redraw, but they
 * do not notify the listener.
 */
package com.syviren.chimecounter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import kotlin.math.abs
import kotlin.math.ceil

class NPNumberView: View, NumberPattern.PatternView
{

    private val isNumber = true
    override fun isNumber(): Boolean {
        return isNumber;
    }

    // Called from changeValue alone, so only touch-driven changes reach it.
    var mNPL: NumberPatternListener? = null;

    // Starts at 0, or at the minimum when the range constructor is used; setValue and changeValue
    // keep it within mMinValue..mMaxValue.
    var mValue = 0

    override fun getValue(): Int {
        return mValue;
    }

    // Clamps first, so with a range of 0..59 a value of 75 becomes 59; an unchanged result skips
    // the redraw, and mNPL is not called.
    override fun setValue(value: Int) {
        val v = minOf(maxOf(value, mMinValue), mMaxValue);
        if (v != mValue) {
            mValue = v;
            updateContentDesc();
            invalidate();
        }
    }

    private fun updateContentDesc() {
        contentDescription = if (mContentPrefix.length > 0)
            "${mContentPrefix} ${mValue}"
        else
            "${mValue}";
    }

    var mMinValue = 0

    // Lifts mValue up to the new minimum, so value 3 with minimum 5 becomes 5; the maximum is not
    // consulted here.
    fun setMinValue(value: Int) {
        mMinValue = value;
        mValue = maxOf(value, mValue);
        updateContentDesc();
        invalidate();
    }

    // Besides capping the value, this sets the zero-padding width of the number, which setFormat
    // fixes once in the constructor.
    var mMaxValue = 0

    fun changeValue(by: Int)
    {
        // A zero step, such as a short drag gives, ends here with no redraw or notification.
        if (by == 0)
            return;
        // Clamps the sum, so value 58 with maximum 59 and a step of 5 gives 59.
        val v = minOf(mMaxValue, maxOf(mMinValue, mValue + by));
        if (v != mValue) {
            mValue = v;
            updateContentDesc();
            mNPL?.numberChanged(this);
            invalidate();
        }
    }

    private var mContentPrefix = "";
    private var mFormat = "%d";
    private var mMain = Paint(Paint.ANTI_ALIAS_FLAG);
    private var mPlusSym = Paint(Paint.ANTI_ALIAS_FLAG);
    private var mMinusSym = Paint(Paint.ANTI_ALIAS_FLAG);
    // Cached by the size setters for onDraw: half the main font's working height, the plus font's
    // working height and the plus font's descent.
    private var mHalfMainFontH = 0F;
    private var mSymFontH = 0F;
    private var mSymDesc = 0F;
    private var mShared = Rect();

    override fun setColor(c: Int) {
        mColor = c;
        mMain.setColor(c);
    }
    private var mColor = Color.WHITE;
    override fun setSymColors(enabled: Int, disabled: Int) {
        mEnabledColor = enabled;
        mDisabledColor = disabled;
    }
    private var mEnabledColor = Color.WHITE;
    private var mDisabledColor = Color.LTGRAY;
    override fun setTypeface(tf: Typeface) {
        mMain.setTypeface(tf);
        mPlusSym.setTypeface(tf);
        mMinusSym.setTypeface(tf);
    }
    override fun setMainSize(textSize: Float) {
        mMain.setTextSize(textSize);
        mHalfMainFontH = UIUtil.getWorkingFontHeight(mMain) / 2;
        requestLayout();
    }
    override fun setPlusSymSize(textSize: Float) {
        mPlusSym.setTextSize(textSize);
        mSymFontH = UIUtil.getWorkingFontHeight(mPlusSym);
        mSymDesc = mPlusSym.descent();
        requestLayout();
    }
    override fun setMinusSymSize(textSize: Float) {
        mMinusSym.setTextSize(textSize);
        requestLayout();
    }
    override fun setContentPrefix(prefix: String) {
        mContentPrefix = prefix;
        updateContentDesc();
    }

    private lateinit var mGDC: GestureDetectorCompat;

    // Leaves both the minimum and the value at 0.
    constructor(context: Context, maxValue: Int): super(context) {
        mMaxValue = maxValue;
        setFormat();
        initPaints();
        mGDC = GestureDetectorCompat(context, MGestures());
    }

    constructor(context: Context, minValue: Int, maxValue: Int): super(context) {
        mMinValue = minValue;
        mMaxValue = maxValue;
        // A range starts at its minimum, so its value is in range from the first draw.
        mValue = minValue;
        setFormat();
        initPaints();
        mGDC = GestureDetectorCompat(context, MGestures());
    }

    private fun setFormat() {
        // If Util.nDigits(mMaxValue) returns 2, the pattern is %02d, so 7 is shown as 07.
        mFormat = "%0" + "${Util.nDigits(mMaxValue)}" + "d";
    }

    private fun format(value: Int = mValue) = String.format(mFormat, value);

    private fun initPaints() {
        mMain.setTextAlign(Paint.Align.CENTER);
        mPlusSym.setTextAlign(Paint.Align.CENTER);
        mMinusSym.setTextAlign(Paint.Align.CENTER);
    }

    override fun onMeasure(wms: Int, hms: Int) {
        // Height depends on the signs.
        val nhmf = ceil(UIUtil.getFontHeight(mMain) +
            UIUtil.getFontHeight(mPlusSym)).toInt();
        // Height is the main and plus font heights, rounded up, plus padding; width is the bounds
        // of the padded zero string plus padding.
        val ph = paddingTop + paddingBottom + nhmf;
        val s = format(0);
        UIUtil.getTextBounds(mMain, s, mShared);
        val pw = paddingLeft + paddingRight + mShared.width();
        // resolveSizeAndState keeps to an EXACTLY or AT_MOST spec from the parent and otherwise
        // uses the desired size.
        val w = resolveSizeAndState(pw, wms, 0);
        val h = resolveSizeAndState(ph, hms, 0);
        setMeasuredDimension(w, h);
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas);
        val w = width.toFloat();
        val h = height.toFloat();
        val cx = w / 2F;
        val cy = h / 2F;
        // Draw the main number.
        val maincy = cy - mHalfMainFontH;
        // The enabled state picks the colour at every draw, overriding the colour setColor put on
        // mMain.
        mMain.setColor(getMainColor());
        canvas.drawText(format(), cx, maincy, mMain);
        // Draw the plus symbol.
        val pluscy = cy + mHalfMainFontH - mSymDesc/2F;
        // Each sign is greyed when the view is disabled or when its step cannot move the value, so
        // plus is greyed at the maximum.
        mPlusSym.setColor(getSymColor(mValue < mMaxValue));
        canvas.drawText(INC_SYM, cx, pluscy, mPlusSym);
        // Draw the minus symbol.
        val minuscy = cy - MINUS_SYM_ADJ * (mHalfMainFontH + mSymFontH + mSymDesc);
        mMinusSym.setColor(getSymColor(mMinValue < mValue));
        canvas.drawText(DEC_SYM, cx, minuscy, mMinusSym);
    }

    private fun getMainColor() = if (isEnabled) mColor else mDisabledColor;
    private fun getSymColor(ok: Boolean) = if (isEnabled && ok) mEnabledColor else mDisabledColor;

    override fun onTouchEvent(me: MotionEvent): Boolean {
        // Every touch goes to the detector, and its result tells the framework whether this view
        // keeps the gesture.
        return mGDC.onTouchEvent(me);
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled);
        // Redraws so the greyed colours from getMainColor and getSymColor appear at once.
        invalidate();
    }

    inner class MGestures : GestureDetector.SimpleOnGestureListener()
    {
        /**
         * Returning true claims the gesture; without it the detector would get no later events for
         * taps or scrolls.
         */
        override fun onDown(me: MotionEvent)
            = true;

        override fun onSingleTapConfirmed(me: MotionEvent): Boolean
        {
            if (!isEnabled)
                return false;
            // A tap above the vertical midline adds one and a tap below it subtracts one; a tap
            // exactly on the midline changes nothing but is still consumed.
            val y = me.y;
            val ch = height / 2;
            if (y > ch)
                changeValue(-1);
            else if (y < ch)
                changeValue(1);
            return true;
        }

        override fun onScroll(me1: MotionEvent, me2: MotionEvent,
            dX: Float, dY: Float): Boolean
        {
            if (!isEnabled)
                return false;
            if (abs(dX) > abs(dY))
                return false; // Veto on un-handled, dominant horizontal dX.
            val dYratio = dY * 0.5F / height; // Half the scrolled fraction of the view height.
            // Steps scale with the maximum: with height 400, dY 40 (the finger moving up) and
            // maximum 60, the step is 0.05 × 60 = 3. The fraction is dropped and not carried over,
            // so a move worth less than one step changes nothing.
            changeValue((dYratio * mMaxValue).toInt());
            return true;
        }

    }

    companion object
    {
        val TAG = "NPNumberView";
        val INC_SYM = "+";
        val DEC_SYM = "-";
        // Scale of the minus symbol's offset from the centre.
        val MINUS_SYM_ADJ = 1.15F;
    }

}

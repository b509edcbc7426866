/*
 * Shows a fixed string as another NumberPattern.PatternView, so it can sit among number views and
 * take the same styling calls. It reports isNumber as false and ignores the value and sign-size
 * calls. Measuring and drawing use only the main paint and mText, centred horizontally with the
 * baseline half the working font height above the centre.
 */
package com.syviren.chimecounter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import kotlin.math.ceil

/**
 * mText is read afresh on every measure and draw.
 */
class NPTextView(context: Context, internal var mText: String): View(context), NumberPattern.PatternView
{

    private var isNumber = false;
    override fun isNumber(): Boolean {
        return isNumber;
    }

    // Values do not apply here: setValue is ignored and getValue always returns 0.
    override fun setValue(value: Int) { /* n/a */ }
    override fun getValue(): Int { return 0; }

    override fun setContentPrefix(prefix: String) {
        // Unlike in the number view, the prefix becomes the whole content description.
        contentDescription = prefix;
    }

    private var mHalfMainFontH = 0F;
    override fun setMainSize(textSize: Float) {
        mMain.setTextSize(textSize);
        mHalfMainFontH = UIUtil.getWorkingFontHeight(mMain) / 2;
        requestLayout();
    }

    override fun setPlusSymSize(textSize: Float) {
        // n/a
    }
    override fun setMinusSymSize(textSize: Float) {
        // n/a
    }

    private val mMain = Paint(Paint.ANTI_ALIAS_FLAG);
    // Only stored here; onDraw applies it to mMain while the view is enabled.
    override fun setColor(c: Int) {
        mColor = c;
    }
    private var mColor = Color.WHITE;
    override fun setSymColors(enabled: Int, disabled: Int) {
        // The enabled colour is dropped because there are no signs; only the disabled colour is
        // kept, for greyed text.
        mDisabledColor = disabled;
    }
    private var mDisabledColor = Color.GRAY;
    override fun setTypeface(tf: Typeface) {
        mMain.setTypeface(tf);
    }

    init {
        initPaints();
    }

    private fun initPaints() {
        mMain.setTextAlign(Paint.Align.CENTER);
    }

    private var mShared = Rect();
    override fun onMeasure(wms: Int, hms: Int) {
        // Height is the main font height alone, rounded up, since this view draws no signs.
        val nhmf = ceil(UIUtil.getFontHeight(mMain)).toInt();
        val ph = paddingTop + paddingBottom + nhmf;
        // Width comes from the bounds of the text, so the view widens with mText.
        UIUtil.getTextBounds(mMain, mText, mShared);
        val pw = paddingLeft + paddingRight + mShared.width();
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
        // Draw the text.
        val maincy = cy - mHalfMainFontH;
        mMain.setColor(if (isEnabled) mColor else mDisabledColor);
        canvas.drawText(mText, cx, maincy, mMain);
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled);
        // Redraws so the colour chosen in onDraw follows the new state.
        invalidate();
    }

    companion object {
        private val TAG = "NPTextView"
    }

}

/*
 * Provides helpers for digit counts, code-point strings, in-place array reversal and locale
 * separators. Each separator getter computes its value on first call from the default locale and
 * stores it in a private field, with its own boolean marking it as computed. dbgClearSeps clears
 * those flags, so the next call of each getter recomputes its value.
 */
package com.syviren.chimecounter

import java.text.DateFormat
import java.text.DecimalFormatSymbols
import java.util.Date
import kotlin.math.floor
import kotlin.math.log10

// WARNING!!
// These utilities are quick and dirty solutions that don't scale well.
@Suppress("unused")
object Util {

    private var hMinSepSet : Boolean = false
    private var minSSepSet : Boolean = false
    private var  decSepSet : Boolean = false

    // Separator between hours and minutes.
    private var hMinSep: String = ""
    // Minutes and seconds separator.
    private var  minSSep: String = ""
    // Decimal separator.
    private var  decSep: Char = ' '

    /**
     * Computes floor(log10(n) + 1): for 999, 2.9996 + 1 floors to 3; for 1000, it floors to 4.
     */
    fun nDigits(n: Int) : Int {
        return floor(log10(n.toDouble()) + 1).toInt()
    }

    fun toUnicode(codePoint: Int): String {
        return String(intArrayOf(codePoint), 0, 1)
    }

    fun toUnicode(from: Int, to: Int) : Array<String> {
        return if (from <= to) {
            // The range includes both ends: (65, 67) gives "A", "B", "C", and (67, 65) gives the
            // same strings reversed.
            Array(1 + to - from) { i -> toUnicode(i + from) }
        } else {
            reverse(toUnicode(to, from))
        }
    }

    fun <T> reverse(ts: Array<T>) : Array<T> {
        val n = ts.size
        if (n <= 1) return ts

        // For n = 5, span is 1, so index 0 swaps with 4 and 1 with 3; for n = 4, 0 swaps with 3
        // and 1 with 2. The array is changed in place and returned.
        val span = (n / 2) - 1 // if odd, middle is left alone
        for (i in 0..span) {
            val t = ts[i]
            ts[i] = ts[n - (i + 1)]
            ts[n - (i + 1)] = t
        }

        return ts
    }

    fun hMinSeparator() : String {
        if (!Util.hMinSepSet) {
            // Formats the epoch with the default time format and splits it on digit runs, so the
            // pieces are the text between numbers; "1:00:00 AM" gives "", ":", ":", " AM", and
            // index 1 is the text after the first number.
            Util.hMinSep = DateFormat.getTimeInstance()
                .format(Date(0))
                .split("\\d+".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()[1]

            Util.hMinSepSet = true
        }

        return Util.hMinSep
    }

    fun minSSeparator() : String {
        if (!Util.minSSepSet) {
            // Uses the same split as hMinSeparator but takes the text after the second number.
            Util.minSSep = DateFormat.getTimeInstance()
                .format(Date(0))
                .split("\\d+".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()[2]

            Util.minSSepSet = true
        }

        return Util.minSSep
    }

    fun decimalSeparator() : Char {
        if (!Util.decSepSet) {
            Util.decSep = DecimalFormatSymbols().decimalSeparator

            Util.decSepSet = true
        }

        return Util.decSep
    }

    fun dbgClearSeps() {
        Util.hMinSepSet = false
        Util.minSSepSet = false
         Util.decSepSet = false
    }
}

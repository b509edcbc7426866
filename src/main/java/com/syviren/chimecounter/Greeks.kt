package com.syviren.chimecounter

object Greeks {

    private val ALPHA = 0x0391 // U+0391

    private val RHO = 0x03A1

    private val SIGMA = 0x03A3

    private val OMEGA = 0x03A9

    /** The initial set of Greek letters. */
    var GREEKS = Util.toUnicode(ALPHA, RHO) + Util.toUnicode(SIGMA, OMEGA)
}

package com.syviren.chimecounter

// Left zero pad.
fun Int.lz(n: Int) : String {
    // n is a minimum width: 7.lz(3) is "007", 1234.lz(3) is "1234".
    return String.format("%0" + n + "d", this)
}

// Comparison helper.
fun Long.min(other: Long) : Long {
    return if (other < this) other else this
}

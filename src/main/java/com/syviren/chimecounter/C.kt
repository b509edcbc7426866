package com.syviren.chimecounter

object C {
    // Using the 'object' keyword restricts the var to a single instance
    val PROJECT = "com.syviren.chimecounter"
    val MAX_COUNT = 999
    var VERSION = "1.10"
}

package com.syviren.chimecounter

object G {

    /** Bright color. */
    var bright = -0x1

    /** Bright color for enabled buttons. */
    var buttonEnabledColor = -0x1

    /** Dark color for disabled buttons. */
    var buttonDisabledColor = -0xbbbbbc
}

package com.syviren.chimecounter

import android.graphics.Color

object G {

    /** Bright color. */
    var bright = Color.WHITE

    /** Bright color for enabled buttons. */
    var buttonEnabledColor = Color.WHITE

    /** Dark color for disabled buttons. */
    var buttonDisabledColor = Color.DKGRAY
}

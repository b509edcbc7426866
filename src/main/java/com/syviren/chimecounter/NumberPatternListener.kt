/*
 * Callback for a view to report that one of its numbers changed.
 */
package com.syviren.chimecounter

import android.view.View

interface NumberPatternListener {
    fun numberChanged(v: View)
}

// Stand-in for the ad service's banner view, which is not served here: a plain view that loads and
// shows no ads. Only the members that CounterActivity calls are here.
package com.google.android.gms.ads.doubleclick

import android.content.Context
import android.util.AttributeSet
import android.view.View

class PublisherAdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun loadAd(request: PublisherAdRequest) {}

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}

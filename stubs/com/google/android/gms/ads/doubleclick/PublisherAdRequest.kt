// Stand-in for the ad service's request, which is not served here; it carries nothing.
package com.google.android.gms.ads.doubleclick

class PublisherAdRequest private constructor() {

    class Builder {
        fun build() = PublisherAdRequest()
    }
}

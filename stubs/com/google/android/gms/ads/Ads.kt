// Stand-in for the ad service's client (AdListener, AdRequest, AdSize, AdView, InterstitialAd),
// whose ad network can't be had here: only the members DetailActivity calls, under the client
// library's names. It runs as an ad network would with no network: a load reports "loaded" on the
// main thread afterwards, an interstitial is ready once loaded, and showing a ready one uses it up
// and then reports it closed.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

private val mainHandler = Handler(Looper.getMainLooper())

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdClosed() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor() {
    companion object {
        val SMART_BANNER = AdSize()
    }
}

class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        mainHandler.post { adListener?.onAdLoaded() }
    }
}

class InterstitialAd(context: Context) {
    private var adListener: AdListener? = null

    /** Whether a loaded ad is ready to show. */
    var isLoaded = false
        private set

    /**
     * The ID is ignored here; the client library's loadAd throws when no ad unit ID was set.
     */
    fun setAdUnitId(adUnitId: String) {}

    fun setAdListener(adListener: AdListener) {
        this.adListener = adListener
    }

    fun loadAd(request: AdRequest) {
        mainHandler.post {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    /** Shows a ready ad, which uses it up; it reports closed afterwards. */
    fun show() {
        if (isLoaded) {
            isLoaded = false
            mainHandler.post { adListener?.onAdClosed() }
        }
    }
}

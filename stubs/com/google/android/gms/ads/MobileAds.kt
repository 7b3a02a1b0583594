// Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves: only the
// members this app calls. It has no ad to give unless a test makes it serve one.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /**
     * Does nothing, unlike the SDK's initialize.
     */
    fun initialize(context: Context) {
    }
}

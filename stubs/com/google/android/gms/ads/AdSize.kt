// Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves: only the
// members this app calls. It has no ad to give unless a test makes it serve one.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

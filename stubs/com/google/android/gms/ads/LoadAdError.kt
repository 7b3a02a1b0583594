// Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves: only the
// members this app calls. It has no ad to give unless a test makes it serve one.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String) {
    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

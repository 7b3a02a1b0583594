// Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves: only the
// members this app calls. It has no ad to give unless a test makes it serve one.
package com.google.android.gms.ads.rewarded

class RewardItem(val amount: Int, val type: String)

// Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves: only the
// members this app calls. It has no ad to give unless a test makes it serve one.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

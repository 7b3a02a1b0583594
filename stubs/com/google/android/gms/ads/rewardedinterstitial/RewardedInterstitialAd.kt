// Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves: only the
// members this app calls. It has no ad to give unless a test makes it serve one.
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

class RewardedInterstitialAd private constructor(private val reward: RewardItem) {
    /**
     * Watching the ad to its end is the same as showing it here: the reward goes straight to the
     * listener.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        listener.onUserEarnedReward(reward)
    }

    companion object {
        /**
         * The reward of the ad that a load serves; null (no ad) unless a test sets it.
         */
        var servedReward: RewardItem? = null

        /**
         * Answers on the main thread after the caller returns, as the service does.
         */
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) {
            val reward = servedReward
            Handler(Looper.getMainLooper()).post {
                if (reward != null) {
                    callback.onAdLoaded(RewardedInterstitialAd(reward))
                } else {
                    callback.onAdFailedToLoad(LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill."))
                }
            }
        }
    }
}

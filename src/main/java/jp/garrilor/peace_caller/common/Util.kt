/*
 * Stateless helpers in a singleton object: timestamp formatting and day arithmetic, phone number
 * formatting and matching through libphonenumber, loading and showing a rewarded interstitial ad,
 * and asking the app widget to refresh. Phone formatting picks a region from the SIM, then the
 * network, then the device locale, and returns the input unchanged when parsing fails. Ad results
 * reach the caller only through the passed callbacks. No state is kept between calls.
 */
package jp.garrilor.peace_caller.common

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import jp.garrilor.peace_caller.widget.WidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Util {
    fun dateFormat(date: Date) : String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
        // uses the default locale and time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return sdf.format(date)
    }

    fun formatPhoneNumber(context: Context, phoneNumber: String): String {
        val countryIso = this.getCountryIso(context)
        Log.d(Util::class.simpleName, "countryCode: ${countryIso}")
        // PhoneNumberUtilのインスタンスを取得
        val phoneUtil = PhoneNumberUtil.getInstance()
        // Starts as the raw input so a number that fails to parse is returned as given.
        var resultPhoneNumber = phoneNumber

        try {
            // 電話番号をパースして、指定された形式でフォーマットする
            val phoneNumberObj = phoneUtil.parse(phoneNumber, countryIso)
            // NATIONAL format drops the international prefix and lays the number out as dialled
            // within the resolved region.
            val formattedNumber = phoneUtil.format(
                phoneNumberObj,
                PhoneNumberUtil.PhoneNumberFormat.NATIONAL
            )
            Log.d(Util::class.simpleName, "formattedNumber: ${formattedNumber}")
            resultPhoneNumber = formattedNumber
        } catch (e: NumberParseException) {
            Log.e(Util::class.simpleName, "NumberParseException was thrown: $e")
        }
        return resultPhoneNumber
    }

    fun containsPhoneNumber(phoneNumbers: List<String>, targetPhoneNumber: String): Boolean {
        for (phoneNumber in phoneNumbers) {
            // Stored numbers of five characters or fewer must equal the target string exactly, so
            // "110" matches only "110", not "0110". Longer ones go through isNumberMatch. The
            // first match returns true, and an empty list returns false.
            if  (phoneNumber.count() <= 5) {
                // 番号が短い場合は全量一致の判定
                if (targetPhoneNumber == phoneNumber) return true
            } else {
                val phoneUtil = PhoneNumberUtil.getInstance()
                val matchResult = phoneUtil.isNumberMatch(targetPhoneNumber, phoneNumber)
                // 6文字以上の場合はPhoneNumberUtilで判定
                when (matchResult) {
                    // Only these three match types count; NO_MATCH and NOT_A_NUMBER fall through
                    // to the next stored number.
                    PhoneNumberUtil.MatchType.EXACT_MATCH,
                    PhoneNumberUtil.MatchType.NSN_MATCH,
                    PhoneNumberUtil.MatchType.SHORT_NSN_MATCH -> return true
                    else -> {
                        // なにも実行しない
                    }
                }
            }
        }
        return false
    }

    /**
     * ユーザーが契約している、もしくは接続しているネットワークのISO国コードを取得する
     */
    private fun getCountryIso(context: Context): String {
        // ユーザーの所在地を取得するためにTelephonyManagerを使用する
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // SIMカードから取得できる国コード（ISO）を使ってみる
        val simCountryIso = telephonyManager.simCountryIso
        // Upper-cased because libphonenumber region codes are upper case, so "jp" becomes "JP".
        if (simCountryIso != null && simCountryIso.isNotEmpty()) {
            return simCountryIso.uppercase(Locale.getDefault())
        }
        // 次にネットワークから取得できる国コード（ISO）を使ってみる
        val networkCountryIso = telephonyManager.networkCountryIso
        if (networkCountryIso != null && networkCountryIso.isNotEmpty()) {
            return networkCountryIso.uppercase(Locale.getDefault())
        }
        // 最後にデバイスのロケールから国コードを取得する
        return Locale.getDefault().country
    }

    fun loadRewardedInterstitialAd(context: Context, coroutineScope: CoroutineScope, adUnitId: String, onAdLoaded: (RewardedInterstitialAd) -> Unit, onAdFailedToLoad: (LoadAdError) -> Unit, onRewardEarned: (RewardItem) -> Unit) {
        // The ads SDK is initialized on every call before the request is built.
        MobileAds.initialize(context)
        val adRequest = AdRequest.Builder().build()
        RewardedInterstitialAd.load(context, adUnitId, adRequest, object : RewardedInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                super.onAdLoaded(ad)
                // ロード完了後、コールバックを呼び出し、Activityであれば広告を表示する
                coroutineScope.launch {
                    onAdLoaded.invoke(ad)
                    if (context is Activity) {
                        ad.show(context, OnUserEarnedRewardListener() { rewardItem ->
                            onRewardEarned(rewardItem)
                        })
                    }
                }
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                super.onAdFailedToLoad(error)
                // Load failures are passed on directly, not through the coroutine scope.
                onAdFailedToLoad.invoke(error)
            }
        })
    }

    /**
     * 既存のDate型のインスタンスに対して、日付を指定の日数分進めるメソッド
     *
     * @param startDate 将来の日付を基準にする開始日
     * @param daysLater 開始日から何日後の日付を取得するかの日数
     * @return 開始日からdaysLater日後のDateオブジェクト
     */
    fun getDateDaysLater(startDate: Date, daysLater: Int): Date {
        // Calendar rolls over month and year ends, so January 30 plus 3 days gives February 2. A
        // negative daysLater moves the date back.
        val calendar = Calendar.getInstance()
        // 基準となる日付をカレンダーに設定します
        calendar.time = startDate
        // カレンダーの日付をdaysLater日分進めます
        calendar.add(Calendar.DATE, daysLater)
        // 変更された日付のDateオブジェクトを返します
        return calendar.time
    }

    /**
     * Android Widgetをアップデートさせる処理を呼び出す
     */
    fun updateWidget(context: Context) {
        val intent = Intent(context, WidgetProvider::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        // Holds the ids of every placed instance of WidgetProvider, or an empty array when none is
        // placed.
        val ids =
            AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(
                    context,
                    WidgetProvider::class.java
                )
            )
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        // The intent names WidgetProvider directly, so only that receiver gets the update action
        // and the id list.
        context.sendBroadcast(intent)
    }
}

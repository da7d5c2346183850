/*
 * The ad networks a mediation may report as the source of an ad. fromString matches a reported
 * name against the raw value or the constant name, ignoring case, spaces and punctuation.
 */
package adsmanager.core.api

enum class AdNetwork(val rawValue: String) {
    AD_COLONY("AdColony"),
    AL_MEDIATION("ALMediation"),
    APP_LOVIN("AppLovin"),
    APPLOVIN_EXCHANGE("AppLovinExchange"),
    APS("APS"),
    BID_MACHINE("BidMachine"),
    BIGO_ADS("BigoAds"),
    CHART_BOOST("Chartboost"),
    DIRECT_DEALS("DirectDeals"),
    DT_EXCHANGE("DTExchange"),
    FACEBOOK("Facebook"),
    FYBER("Fyber"),
    ADMOB("AdMob"),
    HYPR_MX("HyprMX"),
    IN_MOBI("InMobi"),
    IN_MOBI_NATIVE("InMobiNative"),
    IRON_SOURCE("ironSource"),
    LIFTOFF("Liftoff"),
    MINTEGRAL("Mintegral"),
    MOBILE_FUX("MobileFuse"),
    MOLOCO("Moloco"),
    OGURY("Ogury"),
    PANGLE("Pangle"),
    SCALEMONK("ScaleMonk"),
    SMAAO("Smaato"),
    SUPER_AWESOME("SuperAwesome"),
    TAP_JOY("Tapjoy"),
    TENCENT("Tencent"),
    UN("UN"),
    UNITY_ADS("UnityAds"),
    VERVE("Verve"),
    VUNGLE("Vungle"),
    YANDEX("Yandex"),
    UNKNOWN("Unknown");

    companion object {
        private fun key(text: String) = text.filter { it.isLetterOrDigit() }.lowercase()

        fun fromString(name: String?): AdNetwork {
            val wanted = key(name ?: return UNKNOWN)
            return entries.firstOrNull { key(it.rawValue) == wanted || key(it.name) == wanted } ?: UNKNOWN
        }
    }
}

// Stand-in for the AppsFlyer attribution SDK (a remote service): the event names the app uses.
package com.appsflyer;

public final class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
    public static final String AD_VIEW = "af_ad_view";
    public static final String AD_CLICK = "af_ad_click";
    public static final String LOGIN = "af_login";
    public static final String COMPLETE_REGISTRATION = "af_complete_registration";

    private AFInAppEventType() {}
}

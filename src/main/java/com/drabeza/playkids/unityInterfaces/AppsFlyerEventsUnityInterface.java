/*
 * Static bridge methods that expose the shared AppsFlyerEventsPlugin instance. Some log purchase,
 * ad view, ad click, login and registration events. Others read attribution data (media source,
 * campaign, status, and whether that data has arrived), or get and set third-party sharing of
 * event data. Each call forwards straight to the plugin, and no state is held here.
 */
package com.drabeza.playkids.unityInterfaces;

import com.drabeza.playkids.pkxd.plugins.AppsFlyerEventsPlugin;

public class AppsFlyerEventsUnityInterface
{
    /**
     * Arguments pass through unchanged, each to the plugin parameter of its meaning; price stays a
     * float, with no rounding or validation here.
     */
    public static void LogPurchaseEvent(float price, String pricePoint, String planName, String currency)
    {
        // The plugin takes currency as its second argument, so the order here differs from this
        // method's own parameter order.
        AppsFlyerEventsPlugin.INSTANCE.logPurchaseEvent(price,currency,pricePoint,planName);
    }

    public static void LogAdViewEvent(String placement)
    {
        AppsFlyerEventsPlugin.INSTANCE.logAdViewEvent(placement);
    }

    public static void LogAdClickEvent(String placement)
    {
        AppsFlyerEventsPlugin.INSTANCE.logAdClickEvent(placement);
    }

    /**
     * Whatever the plugin holds is returned as is, with no null check or default applied here.
     */
    public static String GetMediaSource()
    {
        return AppsFlyerEventsPlugin.INSTANCE.getUserMediaSource();
    }

    public static String GetCampaign()
    {
        return AppsFlyerEventsPlugin.INSTANCE.getUserCampaign();
    }

    public static String GetAfStatus()
    {
        return AppsFlyerEventsPlugin.INSTANCE.getAFStatus();
    }

    public static boolean CheckIfInformationWasReceived()
    {
        return AppsFlyerEventsPlugin.INSTANCE.getIfInformationWasReceived();
    }

    public static boolean IsSharingToThirdPartyPartners()
    {
        return AppsFlyerEventsPlugin.INSTANCE.isEventDataSharedWithThirdParty();
    }

    public static void SetSharingToThirdPartyPartners(boolean share)
    {
        AppsFlyerEventsPlugin.INSTANCE.setEventDataSharedToThirdParty(share);
    }

    public static void LogLoginEvent()
    {
        AppsFlyerEventsPlugin.INSTANCE.logLoginEvent();
    }

    public static void LogRegistrationEvent(String method)
    {
        AppsFlyerEventsPlugin.INSTANCE.logRegistrationEvent(method);
    }
}

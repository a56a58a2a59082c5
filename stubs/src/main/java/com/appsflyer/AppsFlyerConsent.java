// Stand-in for com.appsflyer.AppsFlyerConsent (AppsFlyer SDK, absent from the served 6.12.2): a user's consent for data use.
package com.appsflyer;

public final class AppsFlyerConsent {

    private final boolean hasConsentForDataUsage;
    private final boolean hasConsentForAdsPersonalization;

    private AppsFlyerConsent(boolean hasConsentForDataUsage, boolean hasConsentForAdsPersonalization) {
        this.hasConsentForDataUsage = hasConsentForDataUsage;
        this.hasConsentForAdsPersonalization = hasConsentForAdsPersonalization;
    }

    /** Consent of a user to whom GDPR applies. */
    public static AppsFlyerConsent forGDPRUser(boolean hasConsentForDataUsage, boolean hasConsentForAdsPersonalization) {
        return new AppsFlyerConsent(hasConsentForDataUsage, hasConsentForAdsPersonalization);
    }

    @Override
    public String toString() {
        return "AppsFlyerConsent(isUserSubjectToGDPR=true, hasConsentForDataUsage=" + hasConsentForDataUsage
                + ", hasConsentForAdsPersonalization=" + hasConsentForAdsPersonalization + ")";
    }
}

// Stand-in for com.appsflyer.MediationNetwork (AppsFlyer SDK, absent from the served 6.12.2): the mediation network of an ad revenue.
package com.appsflyer;

public enum MediationNetwork {
    CUSTOM_MEDIATION
}

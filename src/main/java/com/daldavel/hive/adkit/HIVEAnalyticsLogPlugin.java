/*
 * Builds JSON event bodies for ad watch, paid and ad revenue events and hands them by reflection
 * to an analytics class found at run time, so nothing here links against that class. AdLog and
 * PaidEventLog feed sendAnalyticsLog, while AdRevenueEventLog feeds sendAdRevenueEvent, which
 * rebuilds a typed revenue object from the JSON fields. The static additionalInfo, set by either
 * setter, is attached as extraLogBody to each later ad watch or paid event, and each set replaces
 * the earlier value. Failures are printed or logged and never thrown to the caller.
 */
package com.daldavel.hive.adkit;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONObject;

public class HIVEAnalyticsLogPlugin {

    // 전달고자하는 JSONObject 를 추가하여 반영하세요.
    static JSONObject additionalInfo;

    static public void SetAdditionalInfoJSON(JSONObject jsonObject) {
        additionalInfo = jsonObject;
    }

    /**
     * Malformed JSON is printed and leaves the previous additionalInfo in place, so a bad string
     * does not clear earlier extra data.
     */
    static public void SetAdditionalInfo(String jsonString) {

        Log.w("adkit", "deserializeableJsonObjectString = " + jsonString.toString());

        try  {
            JSONObject jsonObject = new JSONObject(jsonString);
            Log.w("adkit", "jsonObject = " + jsonObject.toString());

            additionalInfo = jsonObject;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * types is stored under adUnitId and key under uniqueSessionKey; if a put fails, the error is
     * printed and the fields added so far are still sent.
     */
    static public void AdLog(String eventType, String types, String key, String network, String placement, String rewardType, double rewardAmount) {

        JSONObject logBody = new JSONObject();

        try {
            logBody.put("category", "hive_ad_watch_log");
            logBody.put("eventType", eventType);
            logBody.put("adUnitId", types);
            logBody.put("adNetwork", network);
            logBody.put("uniqueSessionKey", key);
            logBody.put("adPlacement", placement);
            // The reward fields are added only when eventType is exactly "reward", case included.
            if (eventType.equals("reward") == true) {
                logBody.put("rewardType", rewardType);
                logBody.put("rewardAmount", rewardAmount);
            }

            logBody.put("adSource", "ADX");

            if (additionalInfo != null) {
                logBody.put("extraLogBody", additionalInfo);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        sendAnalyticsLog(logBody);
    }

    /**
     * Same shape as AdLog, but without placement or reward fields, and with the ecpm value
     * instead.
     */
    static public void PaidEventLog(String eventType, String types, String key, String network, double eCpm) {

        JSONObject logBody = new JSONObject();

        try {
            logBody.put("category", "hive_ad_watch_log");
            logBody.put("eventType", eventType);
            logBody.put("adUnitId", types);
            logBody.put("adNetwork", network);
            logBody.put("uniqueSessionKey", key);
            logBody.put("ecpm", eCpm);
            logBody.put("adSource", "ADX");

            if (additionalInfo != null) {
                logBody.put("extraLogBody", additionalInfo);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        sendAnalyticsLog(logBody);
    }

    /**
     * revenue is divided by 1000 before sending, so an input of 2.5 is sent as 0.0025; platform
     * and currency are always ADX and USD.
     */
    static public void AdRevenueEventLog(String adUnitId, String adNetwork, double revenue, String placement, String adType) {

        JSONObject logBody = new JSONObject();

        try {
            logBody.put("adPlatform", "ADX"); // 플랫폼 ADX 설정
            logBody.put("adUnitId", adUnitId);
            logBody.put("adPlacement", placement);
            logBody.put("adType", adType);
            logBody.put("revenue", revenue / 1000.0d);
            logBody.put("currency", "USD");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        sendAdRevenueEvent(logBody);
    }

    /**
     * A random UUID string of 36 characters becomes 32 hex digits once its four hyphens are
     * removed.
     */
    static public String CreateUniqueSessionKey() {

        UUID uuid = UUID.randomUUID();
        return uuid.toString().replace("-", "");
    }

    private static void sendAnalyticsLog(JSONObject msg) {
        try {
            Class<?> Analytics;
            // The com.galvivo.v1 package is tried first, and com.galvivo is the fallback.
            try {
                // The fallback runs only on ClassNotFoundException; if neither class exists, the
                // outer catch prints the error and the log is dropped.
                Analytics = Class.forName("com.galvivo.v1.Analytics");
            } catch (ClassNotFoundException e) {
                Analytics = Class.forName("com.galvivo.Analytics");
            }

            Method Method = Analytics.getMethod("sendAnalyticsLog", JSONObject.class);
            // If there is no public INSTANCE field, the target stays null, so the call works only
            // when sendAnalyticsLog is static.
            Object AnalyticsInstance = null;
            try {
                Field Field = Analytics.getField("INSTANCE");
                if (Field != null) {
                    AnalyticsInstance = Field.get(null);
                }
            } catch (Throwable ignored) {
            }

            Method.invoke(AnalyticsInstance, msg);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the com.galvivo package is tried here. If the classes are absent, the event is dropped
     * after a warning.
     */
    private static void sendAdRevenueEvent(JSONObject adRevenue) {
        try {
            Class<?> Analytics = null;
            Class<?> AnalyticsAdRevenue = null;
            Object AnalyticsInstance = null;

            try {
                Analytics = Class.forName("com.galvivo.Analytics");
                // The '$' form is the binary name of a nested class, which Class.forName requires.
                AnalyticsAdRevenue = Class.forName("com.galvivo.Analytics$AnalyticsAdRevenue");
            } catch (Exception ex) {
                Log.w("AdKit", "Find Analytics class exception : " + ex.toString());
            }

            if (Analytics != null && AnalyticsAdRevenue != null) {
                try {
                    Field field = Analytics.getField("INSTANCE");
                    if (field != null) {
                        AnalyticsInstance = field.get(null);
                    }

                    Method method = Analytics.getMethod("sendAdRevenueEvent", AnalyticsAdRevenue);
                    // The parameter order (double, then five strings) must match the argument
                    // order below: revenue, platform, unit id, type, placement, currency.
                    Constructor constructor = AnalyticsAdRevenue.getDeclaredConstructor(
                            double.class, String.class, String.class, String.class, String.class, String.class);

                    // The values are read back from the JSON built in AdRevenueEventLog; a missing
                    // revenue becomes 0 and a missing currency becomes USD.
                    method.invoke(AnalyticsInstance, constructor.newInstance(
                            adRevenue.optDouble("revenue", 0), adRevenue.optString("adPlatform"),
                            adRevenue.optString("adUnitId"), adRevenue.optString("adType"),
                            adRevenue.optString("adPlacement"), adRevenue.optString("currency", "USD")
                    ));
                } catch (Throwable ex) {
                    Log.w("AdKit", "Method call exception : " + ex.toString());
                }
            }
        }
        catch (Throwable ex) {
            Log.w("AdKit", "sendAdRevenueEvent exception : " + ex.toString());
        }
    }

}

/*
 * Gets the install referrer from the Play install referrer service and passes a stored referrer
 * once to the third-party tracking path. playServiceReferrerStart first checks at runtime that the
 * referrer library class can be loaded and that Google Play services are available. It then
 * connects and hands the referrer string to the listener, or null on every failure path.
 * getReferrer reads the referrer from the auth.referrer property, and sendToThirdParty wraps it in
 * an INSTALL_REFERRER intent for AnalyticsImpl, guarded by a stored flag.
 */
package com.galvivo.analytics

import android.content.Context
import android.content.Intent
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl

internal object AnalyticsReferrerSender {
    private const val TAG = "[AnalyticsReferrerSender] "
    private const val PROPERTY_AUTH_REFERRER = "auth.referrer"
    private const val PROPERTY_IS_SENT_REFERRER_TO_3RD_PARTY = "auth.is_sent_referrer_to_third_party"
    fun getReferrer(): String? {
        return Property.INSTANCE.getValue(PROPERTY_AUTH_REFERRER)
    }
    fun playServiceReferrerStart(context: Context, listener: (referrer: String?) -> Unit) {
        // Class.forName checks for the library, so the method reports null instead of throwing
        // when the class can't be loaded.
        val isExistInstallReferrerClient = try {
            Class.forName("com.android.installreferrer.api.InstallReferrerClient")
            true
        } catch (exception: Exception) {
            LoggerImpl.w("playServiceReferrerStart Exception: $exception")
            false
        }
        LoggerImpl.d(TAG + "isExistInstallReferrerClient($isExistInstallReferrerClient)")
        val isGooglePlayServicesAvailable = Android.isGooglePlayServicesAvailable(context)
        LoggerImpl.d(TAG + "isGooglePlayServicesAvailable($isGooglePlayServicesAvailable)")
        if (isExistInstallReferrerClient && isGooglePlayServicesAvailable) {
            try {
                val referrerClient = InstallReferrerClient.newBuilder(context).build()
                referrerClient.startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                // Reading the referrer details can throw even after a successful
                                // setup, so the read is wrapped and a failure reports null, as the
                                // error codes do.
                                val response = runCatching { referrerClient.installReferrer.installReferrer }
                                response.onSuccess {
                                    LoggerImpl.dL(TAG + "InstallReferrerClient response OK \n  $it")
                                    LoggerImpl.dR(TAG + "InstallReferrerClient response OK")
                                    listener.invoke(it)
                                }
                                response.onFailure {
                                    LoggerImpl.w(TAG + "InstallReferrerClient response OK. but failed getInstallReferrer\nthrowable: ${it.message}")
                                    listener.invoke(null)
                                }
                            }
                            // Every code other than OK, listed or not, ends with null, so callers
                            // see the same result for any failure.
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED,
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE,
                            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                                LoggerImpl.w(TAG + "InstallReferrerClient response FAILED ($responseCode)")
                                listener.invoke(null)
                            }
                            else -> {
                                LoggerImpl.w(TAG + "InstallReferrerClient response FAILED else ($responseCode)")
                                listener.invoke(null)
                            }
                        }
                        // The connection is closed after the setup result is handled, and only
                        // while the client still reports that it is ready.
                        if (referrerClient.isReady) {
                            referrerClient.endConnection()
                        }
                    }

                    override fun onInstallReferrerServiceDisconnected() {
                        // A lost service connection also reports null to the listener.
                        LoggerImpl.w(TAG + "InstallReferrer Service Disconnected")
                        listener.invoke(null)
                    }
                })
            } catch (e: Exception) {
                // Exceptions from building or starting the client are logged and reported as null.
                LoggerImpl.w(TAG + "InstallReferrerClient Exception: $e")
                listener.invoke(null)
            }
        } else {
            LoggerImpl.w(TAG + "google service not available")
            listener.invoke(null)
        }
    }
    internal fun sendToThirdParty(context: Context) {
        LoggerImpl.i("${TAG}send")
        // Sends only when the stored flag is exactly "false"; any other value skips the send, and
        // setting the flag to "true" afterwards stops later calls from sending again.
        if (Property.INSTANCE.getValue(PROPERTY_IS_SENT_REFERRER_TO_3RD_PARTY) == "false") {
            LoggerImpl.i("${TAG}Send Referrer to 3rd-party tracking module")
            val intent = Intent()
            // The intent uses the Play Store install-referrer broadcast action so that
            // AnalyticsImpl can handle it like a received referrer; the extra is null when
            // getReferrer returns null.
            intent.action = "com.android.vending.INSTALL_REFERRER"
            intent.putExtra("referrer", getReferrer())
            AnalyticsImpl.onReferrerReceive(context, intent)
            Property.INSTANCE.setValue(PROPERTY_IS_SENT_REFERRER_TO_3RD_PARTY, "true")
            Property.INSTANCE.writeProperties()
        }
    }
}

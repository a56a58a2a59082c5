package com.galvivo.iapv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

/**
 * selectUrl is the page the dialog opens, body is sent as its POST string, and handler is the
 * thread onto which every listener call is posted.
 */
internal class IapV4ImplShowMarketSelection31(
    private val selectUrl: String,
    private val body: String,
    private val handler: Handler,
    private val listener: IAPV4.IAPV4MarketInfoListener
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate; onDestroy reads it, so reaching onDestroy without a prior
     * onCreate would throw UninitializedPropertyAccessException.
     */
    lateinit var dialog: IapWebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The dialog listener receives the final URL or null. It clears IapV4Impl.isShowPayment
        // first on every path, and its last step finishes the activity, after the result has been
        // queued on handler.
        dialog = IapWebViewDialog(
            activity = activity,
            actionType = IapWebViewDialog.ACTION_TYPE.ACTION_PAYMENT,
            url = selectUrl,
            postString = body,
            listener = { param ->
                IapV4Impl.isShowPayment = false

                param?.let { requestUrl ->
                    try {
                        // ex) c2s://marketSelectResult?result=apple
                        val uri = Uri.parse(requestUrl)
                        if ("c2s" == uri.scheme && "marketSelectResult" == uri.host) {
                            // getQueryParameter yields null when result is absent; null matches no
                            // branch, so it ends in the else case with a message ending in "null".
                            val queryParameterName = uri.getQueryParameter("result")

                            LoggerImpl.d("[HiveIAP] HiveIAPActivity queryParameterName : $queryParameterName")

                            /**
                             * api result param.
                             */
                            var resultTmp: ResultAPI? = null

                            /**
                             * api market list param.
                             */
                            val marketArrayList: ArrayList<IAPV4.IAPV4Type> = arrayListOf()

                            /**
                             * selected market.
                             */
                            val selectedMarketTmp: IAPV4.IAPV4Type? = when (queryParameterName) {
                                "google" -> {
                                    // Every recognised name follows this pattern: code 0 with
                                    // ResultAPI.Code.Success and a message naming the store, while
                                    // the when expression itself yields the matching IAPV4Type.
                                    resultTmp =
                                        ResultAPI(
                                            0,
                                            ResultAPI.Code.Success,
                                            "[HiveIAP] showPayment scheme success: google"
                                        )
                                    IAPV4.IAPV4Type.GOOGLE_PLAYSTORE
                                }
                                "onestore" -> {
                                    resultTmp =
                                        ResultAPI(
                                            0,
                                            ResultAPI.Code.Success,
                                            "[HiveIAP] showPayment scheme success: onestore"
                                        )
                                    IAPV4.IAPV4Type.ONESTORE
                                }
                                "apple" -> {
                                    resultTmp =
                                        ResultAPI(
                                            0,
                                            ResultAPI.Code.Success,
                                            "[HiveIAP] showPayment scheme success: apple"
                                        )
                                    IAPV4.IAPV4Type.APPLE_APPSTORE
                                }
                                "amazon" -> {
                                    resultTmp =
                                        ResultAPI(
                                            0,
                                            ResultAPI.Code.Success,
                                            "[HiveIAP] showPayment scheme success: amazon"
                                        )
                                    IAPV4.IAPV4Type.AMAZON_APPSTORE
                                }
                                "huawei" -> {
                                    resultTmp =
                                        ResultAPI(
                                            0,
                                            ResultAPI.Code.Success,
                                            "[HiveIAP] showPayment scheme success: huawei"
                                        )
                                    IAPV4.IAPV4Type.HUAWEI_APPGALLERY
                                }
                                "xiaomi" -> {
                                    resultTmp =
                                        ResultAPI(
                                            0,
                                            ResultAPI.Code.Success,
                                            "[HiveIAP] showPayment scheme success: xiaomi"
                                        )
                                    IAPV4.IAPV4Type.XIAOMI_APPSTORE
                                }
                                "vivo" -> {
                                    resultTmp =
                                        ResultAPI(
                                            0,
                                            ResultAPI.Code.Success,
                                            "[HiveIAP] showPayment scheme success: vivo"
                                        )
                                    IAPV4.IAPV4Type.VIVO_APPSTORE
                                }
                                "oppo" -> {
                                    resultTmp =
                                        ResultAPI(
                                            0,
                                            ResultAPI.Code.Success,
                                            "[HiveIAP] showPayment scheme success: oppo"
                                        )
                                    IAPV4.IAPV4Type.OPPO_APPMARKET
                                }
                                "samsung" -> {
                                    resultTmp =
                                        ResultAPI(
                                            0,
                                            ResultAPI.Code.Success,
                                            "[HiveIAP] showPayment scheme success: samsung"
                                        )
                                    IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE
                                }
                                "lebi" -> {
                                    resultTmp =
                                        ResultAPI(
                                            0,
                                            ResultAPI.Code.Success,
                                            "[HiveIAP] showPayment scheme success: lebi"
                                        )
                                    IAPV4.IAPV4Type.HIVE_LEBI
                                }
                                "huawei_china" -> {
                                    // huawei_china is matched as a separate string from huawei and
                                    // maps to its own China type.
                                    resultTmp =
                                        ResultAPI(
                                            0,
                                            ResultAPI.Code.Success,
                                            "[HiveIAP] showPayment scheme success: huawei_china"
                                        )
                                    IAPV4.IAPV4Type.HUAWEI_APPGALLERY_CHINA
                                }
                                else -> {
                                    // Any other value, including a missing parameter or a
                                    // different letter case such as "Google", gives -8 with
                                    // IAPV4CancelMarketSelect and no market.
                                    resultTmp =
                                        ResultAPI(
                                            -8,
                                            ResultAPI.Code.IAPV4CancelMarketSelect,
                                            "[HiveIAP] showPayment scheme fail: ${queryParameterName}"
                                        )
                                    null
                                }
                            }

                            // The market is stored only for a successful result with a non-null
                            // type; the list then holds exactly one entry, so index 0 is the
                            // chosen market.
                            if (resultTmp.isSuccess() && selectedMarketTmp != null) {
                                marketArrayList.add(selectedMarketTmp)
                                IapV4Impl.selectedMarket = marketArrayList[0].value

                                // Save selected market
                                Property.INSTANCE.setValue("iapv4.selected_market", IapV4Impl.selectedMarket.toString())
                                // writeProperties runs after setValue, so the saved market string,
                                // stored under iapv4.selected_market, is part of what is written
                                // out.
                                Property.INSTANCE.writeProperties()
                            }

                            // A read-only copy is taken so the posted block uses the result as
                            // fixed at this point rather than the mutable local.
                            val resultAPILocal = resultTmp
                            // The listener runs later on the handler's thread: success passes the
                            // one-market list, and failure passes null instead of the empty list.
                            handler.post {
                                if (resultAPILocal.isSuccess()) {
                                    listener.onIAPV4MarketInfo(resultAPILocal, marketArrayList)
                                } else {
                                    listener.onIAPV4MarketInfo(resultAPILocal, null)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from parsing the URL or saving the property is reported as
                        // a market-selection cancel with code -8 and the exception text.
                        LoggerImpl.w("[HiveIAP] HiveIAPActivity url scheme error: $e")
                        handler.post {
                            listener.onIAPV4MarketInfo(
                                ResultAPI(
                                    -8,
                                    ResultAPI.Code.IAPV4CancelMarketSelect,
                                    "[HiveIAP] showPayment scheme fail: $e"
                                ),
                                null
                            )
                        }
                    }
                } ?: run {
                    // A null URL from the dialog is reported the same way as a failed selection,
                    // again with a null market list.
                    handler.post {
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.IAPV4CancelMarketSelect,
                                "[HiveIAP] showPayment scheme is null"
                            ),
                            null
                        )
                    }
                }

                activity.finish()
            }
        )
        // show is called only after dialog is assigned, so onDestroy finds it initialised once
        // onCreate has run.
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed here only while isCalledFinish is false; otherwise it is not
        // touched before super.onDestroy runs.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}

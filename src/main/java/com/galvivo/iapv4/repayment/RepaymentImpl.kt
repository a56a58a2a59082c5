/*
 * Shows an account's refunded purchases and lets the player repay them. showRepayment fetches the
 * refund list on an IO coroutine with request. It turns the list into rows with items, builds a
 * RepaymentSource and opens the screen on the main thread through show. In show, refresh asks the
 * server again and rewrites that same source object in place before redrawing. Repaying an item
 * runs a void purchase, then a void transaction finish, then a refresh. The caller's listener runs
 * when the player starts the game or the screen is destroyed.
 */
package com.galvivo.iapv4.repayment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.iapv4.repayment.ui.RepaymentUi
import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.iapv4.Refund
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The repayment module: a player whose purchases were refunded sees them listed (RepaymentUi) and
 * pays them back with a void purchase before the game starts.
 */
object RepaymentImpl : Repayment {

    override fun showRepayment(activity: Activity, account: HiveLifecycle.HiveAccount, listener: () -> Unit) {
        LoggerImpl.d("[Repayment] showRepayment")
        // request suspends on the network, so the work starts on Dispatchers.IO and only show is
        // switched to the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            // A failed request shows the screen without items; its refresh button asks again.
            val refund = request(account)
            val items = items(refund)
            // Before the game connects a market (the screen comes during sign-in), the market of the first item is shown.
            val marketId = IapV4Impl.selectedMarket.takeIf { it != 0 } ?: items.firstOrNull()?.marketId ?: 0
            val source = RepaymentSource(
                refund?.guideTitle.orEmpty(), refund?.guideContent.orEmpty(), refund?.csCode.orEmpty(),
                refund?.inquiryUrl.orEmpty(), marketId, items
            )
            withContext(Dispatchers.Main) {
                show(activity, account, source, listener)
            }
        }
    }

    private fun show(activity: Activity, account: HiveLifecycle.HiveAccount, source: RepaymentSource, listener: () -> Unit) {
        // lateinit because the refresh lambda below captures ui before it exists; ui is assigned
        // before ui.show registers the listener, so every callback that runs refresh finds it set.
        lateinit var ui: RepaymentUi
        val refresh = {
            CoroutineScope(Dispatchers.IO).launch {
                // A failed request leaves the texts and items already shown; the screen is redrawn
                // either way.
                request(account)?.let { refund ->
                    source.guideTitle = refund.guideTitle
                    source.guideContent = refund.guideContent
                    source.csCode = refund.csCode
                    source.inquiryUrl = refund.inquiryUrl
                    source.items = items(refund)
                }
                ui.refresh()
            }
        }
        ui = RepaymentUi(activity, source)
        ui.show(object : RepaymentListener {
            override fun onRefresh() {
                refresh()
            }

            override fun onInquiry(url: String) {
                // With a null lunchActivity nothing opens, and any exception from startActivity,
                // such as no app able to view the URL, is swallowed by runCatching.
                ui.lunchActivity?.runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }

            // Either way the sign-in goes on; a player still owing is shown the screen again.
            override fun onStartGame() = listener()

            override fun onDestroy() = listener()

            override fun onRepayment(item: RepaymentItem) {
                // One item is repaid per tap: quantity 1, no payload, and the item's refundIndex
                // so the payment is tied to that refund.
                IapV4Impl.voidPurchase(item.marketPid, null, 1, item.refundIndex) { result, _ ->
                    if (result.isSuccess) {
                        // Only a successful void purchase is finished; refresh runs after the
                        // finish whatever its result, so the item's new state comes from the
                        // server.
                        IapV4Impl.voidTransactionFinish(item.marketPid, object : IAPV4.IAPV4TransactionFinishListener {
                            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                                refresh()
                            }
                        })
                    } else {
                        refresh()
                    }
                }
            }
        })
    }

    /** The refund list of [account], or null when the server did not answer it. */
    private suspend fun request(account: HiveLifecycle.HiveAccount): Refund.RefundResponse? {
        // Builds the refund call from the app id, the selected market, the account's device id,
        // vid and session key, the game language and, when present, its OAuth token.
        val p = Protocol<Refund>()
        p.setParam(HiveKeys.KEY_api, "refund")
        p.setParam(HiveKeys.KEY_appid, Configuration.appId)
        // No market selected yet (0) is sent as null.
        p.setParam(HiveKeys.KEY_market_id, if (IapV4Impl.selectedMarket == 0) null else IapV4Impl.selectedMarket)
        p.setParam(HiveKeys.KEY_did, account.did)
        p.setParam(HiveKeys.KEY_vid, account.vid)
        p.setParam(HiveKeys.KEY_vid_sessionkey, account.vidSession)
        p.setParam(HiveKeys.KEY_language, Configuration.gameLanguage)
        account.oauthToken?.let { p.setOauthToken(it) }
        val response = p.request().response
        LoggerImpl.d("[Repayment] refund: ${response.iapV4Result} ${response.iapV4ResultMsg}")
        // Any unsuccessful response becomes null, which showRepayment turns into empty texts and
        // no items.
        return response.takeIf { it.isSuccess }
    }

    private fun items(refund: Refund.RefundResponse?): List<RepaymentItem> {
        // A null response or a missing refundList gives no items.
        val list = refund?.refundList ?: return emptyList()
        // Entries that are not JSON objects are skipped; missing fields become 0 or "" through
        // optInt and optString. A state other than complete or impossible, a missing one included,
        // counts as still to repay.
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
            RepaymentItem(
                it.optInt("market_id"), it.optString("market_name"), it.optString("market_pid"), it.optString("title"),
                it.optString("display_price"), it.optString("refund_time"), it.optInt("refund_index"),
                when (it.optString("state")) {
                    "complete" -> RepaymentState.Complete
                    "impossible" -> RepaymentState.Impossible
                    else -> RepaymentState.Require
                }
            )
        }
    }

    /**
     * Reports the module's version string under its ModuleCheckName key.
     */
    override fun getVersionInfo(): Map<String, String> = mutableMapOf(ModuleCheckName.Hive_Iapv4_Repayment to "25.8.0")
}

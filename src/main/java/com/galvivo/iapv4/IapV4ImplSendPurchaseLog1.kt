/*
 * Builds one JSON log object for each purchase receipt and hands it, together with the receipt, to
 * IapV4Network.purchase for the given request type. Each object combines product pricing, account
 * identifiers, the current Hive time and the receipt's own purchaseLog extras. Once the loop has
 * gone through every receipt, the optional callback receives the same receipts as an ArrayList, in
 * their original order.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.put
import com.galvivo.core.putCheck
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * send purchase log
 * @param iapv4ReceiptList purchase receipt data
 * @param requestNetworkAPI   request type
 * @param isRestore whether the purchase request is a restore
 * @param callback receives all receipts after every log has been sent
 */
internal suspend fun sendPurchaseLog(
    iapv4ReceiptList: Array<IAPV4.IAPV4Receipt>,
    requestNetworkAPI: IapV4Network.REQUEST_NETWORK_API,
    isRestore: Boolean,
    callback: ((ArrayList<IAPV4.IAPV4Receipt>) -> Unit)?,
) {
    // send hive log

    iapv4ReceiptList.forEach { iapv4Receipt ->
        val iapv4ReceiptHive = JSONObject().apply {
            put(HiveKeys.KEY_hiveiap_receipt, iapv4Receipt.hiveiapReceipt)
            put(HiveKeys.KEY_price, iapv4Receipt.product.price)

            // The original price depends on displayOriginalPrice: when that string is empty, the
            // original_price field is left out entirely.
            if (iapv4Receipt.product.displayOriginalPrice.isNotEmpty()) {
                put(HiveKeys.KEY_original_price, iapv4Receipt.product.originalPrice)
            }

            put(HiveKeys.KEY_currency, iapv4Receipt.product.currency)
            // Only purchase requests carry request_type, with 2 for a restore and 1 for a fresh
            // purchase; other API types leave the key out.
            if (IapV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE == requestNetworkAPI) {
                put(HiveKeys.KEY_request_type, if (isRestore) 2 else 1)
            }
            put(HiveKeys.KEY_receipt_level, iapv4Receipt.receiptLevel)
            put(HiveKeys.KEY_request_time_ms, HiveTime.getHiveTimeTimestamp().time)
            put(HiveKeys.KEY_purchase_vid, HiveLifecycle.account.accountId)

            put(HiveKeys.KEY_account_uuid, iapv4Receipt.account.accountUuid)
            put(HiveKeys.KEY_iap_payload, iapv4Receipt.iapPayload)
            put(HiveKeys.KEY_product_type, iapv4Receipt.product.productType)
            put(HiveKeys.KEY_quantity, iapv4Receipt.quantity)
            put(HiveKeys.KEY_revenue, iapv4Receipt.revenue)

            // for HiveStore
            if (iapv4Receipt.type == IAPV4.IAPV4Type.HIVESTORE) {
                put(HiveKeys.KEY_order_id, iapv4Receipt.uniqueId)
            }

            // Append the receipt's extra purchase log fields
            val jsonTemp = iapv4Receipt.purchaseLog
            // The extra fields are copied after the standard ones, through putCheck, so they end
            // up in the same object that is sent.
            val keys = jsonTemp.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                putCheck(key, jsonTemp[key])
            }
        }

        IapV4Network.purchase(requestNetworkAPI, iapv4ReceiptHive, iapv4Receipt)
    }
    callback?.invoke(iapv4ReceiptList.toCollection(ArrayList()))
}

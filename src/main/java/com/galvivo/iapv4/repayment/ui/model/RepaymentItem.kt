package com.galvivo.iapv4.repayment.ui.model

/**
 * A purchase that was refunded: its market, product, price, when it was refunded and whether it
 * has been paid back.
 */
data class RepaymentItem(
    val marketId: Int,
    val marketName: String,
    val marketPid: String,
    val title: String,
    val displayPrice: String,
    val refundTime: String,
    val refundIndex: Int,
    var state: RepaymentState
)

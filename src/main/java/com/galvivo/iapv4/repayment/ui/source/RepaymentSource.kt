package com.galvivo.iapv4.repayment.ui.source

import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentState

/**
 * What the repayment screen shows: the guide texts, the CS code, the inquiry page and the refunded
 * items. The items of the selected market are listed one by one; each other market gets one row
 * that stands for all its items.
 */
class RepaymentSource(
    var guideTitle: String,
    var guideContent: String,
    var csCode: String,
    var inquiryUrl: String,
    var selectedMarketId: Int,
    items: List<RepaymentItem>
) {
    var items: List<RepaymentItem> = items
        set(value) {
            field = value
            sortedList = sort(value)
        }

    /** The rows: the selected market's items by refund time, then one row per other market. */
    var sortedList: List<RepaymentItem> = sort(items)
        private set

    private fun sort(items: List<RepaymentItem>): List<RepaymentItem> =
        items.filter { it.marketId == selectedMarketId }.sortedBy { it.refundTime } +
            items.filter { it.marketId != selectedMarketId }.distinctBy { it.marketId }

    private val selectedItems: List<RepaymentItem>
        get() = items.filter { it.marketId == selectedMarketId }

    /** The repaid items of the selected market. */
    val completeCount: Int
        get() = selectedItems.count { it.state == RepaymentState.Complete }

    /** The items of the selected market that can be repaid, repaid or not. */
    val fullCount: Int
        get() = selectedItems.count { it.state != RepaymentState.Impossible }

    /** True when no item of any market is left to repay. */
    val isFullComplete: Boolean
        get() = items.none { it.state == RepaymentState.Require }

    /** The items of [marketId] still to repay. */
    fun getRemainCount(marketId: Int): Int = items.count { it.marketId == marketId && it.state == RepaymentState.Require }
}

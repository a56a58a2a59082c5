package com.galvivo.iapv4.repayment.ui.model

/** What the repayment screen reports. */
interface RepaymentListener {
    /** The refresh button: the items are to be fetched again. */
    fun onRefresh()

    /** The customer support button, with the inquiry page to open. */
    fun onInquiry(url: String)

    /** The start game button, shown enabled once every item of the market is repaid. */
    fun onStartGame()

    /** The screen went away without the start game button. */
    fun onDestroy()

    /** The repay button of an item. */
    fun onRepayment(item: RepaymentItem)
}

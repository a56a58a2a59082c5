package com.galvivo.iapv4.repayment.ui.model

/** Where a refunded purchase stands: still to repay, repaid, or not repayable. */
enum class RepaymentState {
    Require,
    Complete,
    Impossible
}

/*
 * Shows the repayment module for the account and reloads the dialog's url when it finishes;
 * without a Repayment module, closeParam gets error -12000 and the dialog closes.
 */
package com.galvivo.social

import com.galvivo.HiveActivity
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.standalone.HiveLifecycle

internal fun SocialDialog.socialLoginRepayment(account: HiveLifecycle.HiveAccount) {
  (HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment)?.also { repayment ->
    repayment.showRepayment(HiveActivity.getRecentActivity(), account) {
      loadUrlCI(url)
    }
  } ?: run {
    closeParam?.put("error_code", -12000)
    dismiss()
  }
}

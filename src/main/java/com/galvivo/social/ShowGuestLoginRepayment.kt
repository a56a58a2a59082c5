/*
 * Shows the Repayment module's repayment screen for a guest account on the most recent activity;
 * when it calls back, a guest auth request is sent for the same guest uid. If no Repayment module
 * is loaded, the listener gets CommonLibraryMissing instead.
 */
package com.galvivo.social

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.standalone.HiveLifecycle

internal fun showGuestLoginRepayment(account: HiveLifecycle.HiveAccount,
    guestLoginParam: SocialHive.GuestLoginParam,
    listener: SocialHive.AsyncRequestListener) {
    val hive = HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment
    if (hive == null) {
        listener.onComplete(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4:Repayment"), null)
        return
    }

    val activity = HiveActivity.getRecentActivity()
    hive.showRepayment(activity, account) {
        val auth = SocialHive.GuestAuthParam(guestLoginParam.guestUid)
        SocialHiveImpl.requestGuestAuth(auth, listener)
    }
}

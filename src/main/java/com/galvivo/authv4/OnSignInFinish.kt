/*
 * Runs the post-sign-in checks in a fixed order, and each one can end the sign-in early before
 * success is reported. The agreement, adult, device, profile and GDPR steps turn callbacks into
 * suspension with suspendCancellableCoroutine, so each finishes before the next begins. Most early
 * stops clear AuthV4Account memory and pass a failure with a null player to the listener. The
 * real-name and refund paths instead start a fresh AUTO sign-in once their module calls back.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.AdultConfirm
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.module.interfaces.authv4.RealNameVerification
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer
import com.galvivo.standalone.HiveLifecycle
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * fApiName is only passed on to notifySignInFinish; signInResult.code selects the real-name and
 * refund branches.
 */
internal suspend fun CoroutineScope.onSignInFinish(playerInfo: AuthV4.PlayerInfo, listener: AuthV4.AuthV4SignInListener?, signInResult: ResultAPI, fApiName: String) {
    // Both flags are set before any check runs, so they stay set even when a later step returns
    // early.
    AuthV4Impl.isInProgressSign = false
    AuthV4Impl.isAutoSignIn = true

    // check agreement
    var shouldContinueProcessAgreement = true
    // The agreement lookup runs on the IO dispatcher; a null result skips the agreement step, and
    // shouldContinueProcessAgreement keeps its default of true.
    val deferred = async(AuthV4Impl.ioDispatcher) {
        AgreementDetermineBasePlayerFlow(playerInfo)()
    }

    deferred.await()?.let { pair ->
        shouldContinueProcessAgreement = suspendCancellableCoroutine<Boolean> {
            // processAgreement gets the continuation and resumes it with whether to go on; false
            // leads to the -6 cancel result below.
            AuthV4Impl.processAgreement(pair.second.response, it)
        }
    }
    if (!shouldContinueProcessAgreement) {
        AuthV4Account.memoryReset()
        listener?.onAuthV4SignIn(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "Agreement determine base account has been canceled."), null)
        return
    }
    // set sent agreement flag
    var sentAgreementPlayerList = Property.INSTANCE.getValue("authv4.agreement_sent_player_list")?.let {
        runCatching {
            if (it.isBlank()) JSONObject() else JSONObject(it)
        }.getOrElse {
            JSONObject()
        }
    } ?: JSONObject()
    // Keys are compared as strings, so player 123 matches the key "123"; recordSentPlayer runs on
    // the IO dispatcher only when no such key exists.
    if (!sentAgreementPlayerList.keys().asSequence().find { it == playerInfo.playerId.toString() }.let {
        return@let it != null
    }) withContext(AuthV4Impl.ioDispatcher) {
        recordSentPlayer(playerInfo, sentAgreementPlayerList)
    }

    // check RealNameVerification
    if (signInResult.code == ResultAPI.Code.RealNameVerification) {
        (HiveModuleManager.getHiveModule(RealNameVerification::class.java.name) as? RealNameVerification)?.let { realNameVerification ->
            realNameVerification.verify(
                HiveActivity.recentActivity,
                AuthV4Account.toHiveAccount()
            ) {
                // After verification the whole sign-in restarts as AUTO with the same listener, so
                // this run returns without notifying.
                AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, listener)
            }
        } ?: run {
            AuthV4Account.memoryReset()
            listener?.onAuthV4SignIn(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveRealNameVerification library missing."
                ), null
            )
        }
        return
    }

    // check AdultConfirm
    val (adultConfirmResult, identity) = when(Configuration.verificationMode.uppercase(Locale.ROOT)) {
        "ADULT" -> {
            suspendCancellableCoroutine<Pair<ResultAPI, IdentityVerification.Identity?>> { continuation ->
                (HiveModuleManager.getHiveModule(AdultConfirm::class.java.name) as? AdultConfirm)?.let { adultConfirm ->
                    adultConfirm.show(
                        HiveActivity.recentActivity,
                        AdultConfirmCallback(continuation)
                    )
                } ?: run {
                    AuthV4Account.memoryReset()
                    // The isActive check stops a continuation that was already cancelled from
                    // being resumed.
                    if (continuation.isActive)
                        continuation.resume(
                            ResultAPI(
                                -13,
                                ResultAPI.Code.CommonLibraryMissing,
                                "HiveAdultConfirm library missing."
                            ) to null
                        )
                }
            }
        }
        else -> {
            LoggerImpl.d("[AdultConfirm] verificationMode: ${Configuration.verificationMode}")
            ResultAPI() to null
        }
    }
    // A failure from the adult dialog or from a missing module ends the sign-in here.
    if (adultConfirmResult.isFailure) {
        AuthV4Account.memoryReset()
        listener?.onAuthV4SignIn(adultConfirmResult, null)
        return
    }

    // check deviceManagement; an unset flag also runs the check
    val deviceManagementResult = if (getDeviceManagementFlag() != false) {
        // ageLimit is true for a guest or when the U13 age gate is on; phone code, number and
        // signature come only from an adult-mode identity.
        suspendCancellableCoroutine<ResultAPI?> { continuation ->
            val ageLimit = (Configuration.ageGateU13 || playerInfo.isGuest())
            (HiveModuleManager.getHiveModule(DeviceManagement::class.java.name) as? DeviceManagement)?.let { deviceManagement ->
                deviceManagement.checkDevice(
                    HiveActivity.recentActivity,
                    HiveLifecycle.account,
                    ageLimit,
                    identity?.phoneCode,
                    identity?.phoneNumber,
                    identity?.signature,
                    DeviceManagementCallback(continuation)
                )
            } ?: run {
                AuthV4Account.memoryReset()
                if (continuation.isActive) continuation.resume(
                    ResultAPI(
                        -13,
                        ResultAPI.Code.CommonLibraryMissing,
                        "HiveDeviceManagement library missing."
                    )
                )
            }
        }
    } else {
        ResultAPI()
    }
    // A null result from the device callback does not count as a failure, so the flow goes on.
    if (deviceManagementResult?.isFailure == true) {
        AuthV4Account.memoryReset()
        listener?.onAuthV4SignIn(deviceManagementResult, null)
        return
    }

    // if hive provider login, prefetch memebership token
    val prefetchMembership = run {
        val hasHive = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE] != null
        val hasMembershipSession = AuthV4ProviderHive.userToken.let {
            !it.isNullOrBlank()
        }

        // Membership is prefetched only for players linked to the Hive provider who hold no
        // non-blank user token yet.
        hasHive && !hasMembershipSession
    }
    if (prefetchMembership) {
        // The callback is empty and the flow does not wait for it, so later steps run whether or
        // not this fetch succeeds.
        AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo){
        }
    }

    // prefetch profile
    suspendCancellableCoroutine<Any?> {
        // Suspends until AuthV4ProfileListener resumes. The resumed value is ignored, so this only
        // makes the profile fetch finish before the refund check.
        AuthV4Impl.getProfile(
            ArrayList<Long>().also { arrayList -> arrayList.add(playerInfo.playerId) },
            AuthV4ProfileListener(playerInfo, it)
        )
    }

    // check refundUser
    if (signInResult.code == ResultAPI.Code.RefundUser) {
        (HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment)?.let { repayment ->
            repayment.showRepayment(
                HiveActivity.recentActivity,
                AuthV4Account.toHiveAccount()
            ) {
                // As with real-name verification, a finished repayment restarts sign-in as AUTO
                // and this run stops.
                AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, listener)
            }
        } ?: run {
            AuthV4Account.memoryReset()
            listener?.onAuthV4SignIn(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveIapV4:Repayment"
                ), null
            )
        }
        return
    }

    // check GDPR Agreement
    suspendCancellableCoroutine<Any?> {
        // The GDPR check applies only to Hive-linked players; others resume at once with null, so
        // the flow does not stall here.
        if (playerInfo.providerInfoData[AuthV4.ProviderType.HIVE] != null) {
            AuthV4Impl.checkGDPRAgreement(playerInfo, ResumeIfActiveAction(it))
        } else {
            if (it.isActive)
                it.resume(null)
        }
    }

    // The final notification is made on the main dispatcher, after every check has passed.
    withContext(Dispatchers.Main) {
        notifySignInFinish(fApiName, signInResult, playerInfo, listener)
    }
}

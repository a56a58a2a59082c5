/*
 * Shows the social login dialog when its host activity is created and turns the dialog's result
 * into a login outcome. A failed dialog reports -6, and a success carrying needGuestLogin reports
 * -5. Otherwise a login-center request is sent with a derived challenge, and its response is
 * routed by outcome. The routes are: a blank session key (account conflict, reported as SELECT), a
 * session key (completed in completeAccountLogin on IO), errno 10, 103 or 2000, or any other
 * failure. The paths that report directly clear AuthImpl.isLoginInProgress first, and the host
 * activity is finished once per dialog result.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Property
import com.galvivo.core.Crypto
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.Login
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The intent is kept for reuse when the errno 103 path launches its follow-up screen.
 */
class InternalAccountLoginLifecycle(
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener?,
    private val intent: Intent
) : OnActivityLifecycle() {
    /**
     * It is assigned only in onCreate, so calling onBackPressed or onDestroy before onCreate
     * throws UninitializedPropertyAccessException.
     */
    lateinit var socialDialog: SocialDialog

    /**
     * Back presses are passed to the dialog, and its return value decides whether the press counts
     * as handled.
     */
    override fun onBackPressed(): Boolean = socialDialog.onBackPressed()

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        socialDialog = SocialDialog.login(activity, SocialHiveImpl.getAuthDialogClear(), object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(loginHiveResult: ResultAPI, jsonData: JSONObject?) {
                LoggerImpl.d("internalAccountLogin onShowHiveDialogWithData loginHiveResult $loginHiveResult")
                LoggerImpl.dL("internalAccountLogin onShowHiveDialogWithData jsonData $jsonData")
                LoggerImpl.dR("internalAccountLogin onShowHiveDialogWithData jsonData")
                // A null jsonData or a missing key gives false, and any exception while reading
                // the flag also falls back to false.
                val needGuestLogin =  try {
                    jsonData?.optBoolean("needGuestLogin") ?: false
                } catch (e: Exception) {
                    false
                }

                // Success here means only that the dialog's own login succeeded; the
                // needGuestLogin flag can still turn it into a -5 error.
                if (loginHiveResult.isSuccess) {
                    if (needGuestLogin) {
                        LoggerImpl.w(AuthDataInterface.TAG, "[Login] [internalAccountLogin] login error need guest login.")
                        AuthImpl.isLoginInProgress = false
                        AuthImpl.onLoginFinish(
                            result = ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorGuestLogin, "[Login] [internalAccountLogin] login error need guest login."),
                            type = AuthDataInterface.LoginType.ACCOUNT,
                            currentAccount = null,
                            recentAccount = null,
                            apiName = fApiName,
                            listener = listener
                        )
                        // Returning here skips the finish() at the end of the callback, so the
                        // activity is finished only once.
                        activity.finish()
                        return
                    }

                    // The verifier stays on the device and is passed on to completeAccountLogin,
                    // while only its derived challenge is sent with the login request.
                    val verifier = Crypto.generateCodeVerifier()
                    val challenge = Crypto.generateCodeChallenge(verifier)
                    // The result is handled in a callback; the follow-up screens below are
                    // launched from HiveActivity.recentActivity rather than from this activity.
                    AuthNetwork.LoginCenter.login(challenge).request { loginResult ->
                        if (loginResult.response.result.isSuccess) {
                            val did = HiveLifecycle.did
                            // This stored uid becomes the second field of the recent account on
                            // conflict and the uid passed to completeAccountLogin.
                            val guestVid = Property.INSTANCE.getValue(SocialKeys.UID, "uid")
                            if (loginResult.response.isSuccess) {
                                // A successful response with a blank account session key is
                                // treated as a conflict. The selection URL is kept, and a success
                                // result of type SELECT is reported with the stored guest as
                                // current and the server's account as recent.
                                if (loginResult.response.accountSessionkey.isBlank()) {
                                    // 충돌
                                    AuthImpl.recentSelectAccountUrl = loginResult.response.url
                                    // This guest vid comes from AuthKeys.GUEST_VID, not from the
                                    // SocialKeys uid read above.
                                    val guest = AuthDataInterface.Account(Property.INSTANCE.getValue(AuthKeys.GUEST_VID), null, did, null)
                                    val current = AuthDataInterface.Account(loginResult.response.accountVid, guestVid, did, null)
                                    val message = "[Login] [internalAccountLogin] Conflicting accounts : (current)guest vid = $guest, used vid = $current"
                                    LoggerImpl.dL(AuthDataInterface.TAG, message)
                                    LoggerImpl.dR(AuthDataInterface.TAG, "[Login] [internalAccountLogin] Conflicting accounts")
                                    AuthImpl.loginType = AuthDataInterface.LoginType.SELECT
                                    AuthImpl.isLoginInProgress = false
                                    AuthImpl.onLoginFinish(
                                        result = ResultAPI(0, ResultAPI.Code.Success, message),
                                        type = AuthDataInterface.LoginType.SELECT,
                                        currentAccount = guest,
                                        recentAccount = current,
                                        apiName = fApiName,
                                        listener = listener
                                    )
                                } else {
                                    // completeAccountLogin is suspend, so it runs in a new IO
                                    // scope that is not bound to this activity and keeps running
                                    // after finish().
                                    CoroutineScope(Dispatchers.IO).launch {
                                        completeAccountLogin(
                                            login = loginResult,
                                            verifier = verifier,
                                            uid = guestVid,
                                            did = did,
                                            fApiName = fApiName,
                                            listener = listener
                                        )
                                    }
                                }
                            } else {
                                // auth server login fail
                                if (loginResult.response.errno == 10) {
                                    // With errno 10 the saved account session key is cleared and
                                    // saved, and the in-memory current account's session is
                                    // blanked below to match, before a -9 result is reported.
                                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                                    Property.INSTANCE.writeProperties()

                                    val sessionType = if (loginResult.response.errno == 10) {
                                        "login center"
                                    } else {
                                        "hive"
                                    }
                                    val message = "[Login] [internalAccountLogin] invalid $sessionType session : ${loginResult.response.accountVid}"
                                    LoggerImpl.wL(AuthDataInterface.TAG, message)
                                    LoggerImpl.wR(AuthDataInterface.TAG, "[Login] [internalAccountLogin] invalid $sessionType")
                                    AuthImpl.loginType = AuthDataInterface.LoginType.ACCOUNT
                                    // The safe call leaves this as a no-op when no current account
                                    // is set.
                                    AuthImpl.currentAccount?.vidSession = ""
                                    AuthImpl.isLoginInProgress = false
                                    AuthImpl.onLoginFinish(
                                        result = ResultAPI(-9, ResultAPI.Code.AuthInvalidAccountSession, message),
                                        type = AuthDataInterface.LoginType.ACCOUNT,
                                        currentAccount = null,
                                        recentAccount = null,
                                        apiName = fApiName,
                                        listener = listener
                                    )
                                } else if (loginResult.response.errno == 103) {
                                    // With errno 103 all three account keys are cleared and saved.
                                    // No result is reported here; loginResult, fApiName and
                                    // listener go to InvalidSessionDialogLifecycle, launched with
                                    // the constructor's intent.
                                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
                                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
                                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                                    Property.INSTANCE.writeProperties()

                                    val callback = InvalidSessionDialogLifecycle(
                                        login = loginResult,
                                        fApiName = fApiName,
                                        listener = listener
                                    )
                                    HiveUiActivity.launch(HiveActivity.recentActivity, intent, callback)
                                } else if (loginResult.response.errno == 2000) {
                                    val message = "[Login] [internalAccountLogin] black list user : ${loginResult.response.block_message}"
                                    LoggerImpl.w(AuthDataInterface.TAG, message)
                                    // block_action 1 maps to EXIT, and 2 or any other value maps
                                    // to DONE.
                                    val actionType = when(loginResult.response.block_action) {
                                        1 -> MaintenanceDialog.MaintenanceActionType.EXIT
                                        2 -> MaintenanceDialog.MaintenanceActionType.DONE
                                        else -> MaintenanceDialog.MaintenanceActionType.DONE
                                    }
                                    // The blacklist dialog takes its text, button and customer
                                    // link from the block_* fields, with an empty url and
                                    // remainingTime -1.
                                    val maintenanceModel = MaintenanceDialog.MaintenanceModel(
                                        title = loginResult.response.block_title,
                                        message = loginResult.response.block_message,
                                        htmlMessage = loginResult.response.block_html_message,
                                        button = loginResult.response.block_button,
                                        action = actionType,
                                        url = "",
                                        remainingTime = -1,
                                        customerButton = loginResult.response.block_customerButton,
                                        customerLink = loginResult.response.block_customerLink,
                                        dialogType = MaintenanceDialog.MaintenanceDialogType.BLACKLIST
                                    )
                                    // The result for this path is left to MaintenanceLifecycle,
                                    // which receives the login response, guest uid, did and
                                    // message.
                                    val callback = MaintenanceLifecycle(maintenanceModel, loginResult, guestVid, did, message, fApiName, listener)
                                    // This new Intent shadows the constructor's intent, so only
                                    // the blacklist screen is launched with
                                    // hive_ui_clear_background set.
                                    val intent = Intent()
                                    intent.putExtra("hive_ui_clear_background", true)
                                    HiveUiActivity.launch(HiveActivity.recentActivity, intent, callback)
                                } else {
                                    // Any other errno reports -8 with
                                    // AuthServerResponseNotSuccessful.
                                    LoggerImpl.w(AuthDataInterface.TAG, "[Login] [internalAccountLogin] login developer error")
                                    AuthImpl.isLoginInProgress = false
                                    AuthImpl.onLoginFinish(
                                        result = ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, "[Login] [internalAccountLogin] login developer error"),
                                        type = AuthDataInterface.LoginType.ACCOUNT,
                                        currentAccount = null,
                                        recentAccount = null,
                                        apiName = fApiName,
                                        listener = listener
                                    )
                                }
                            }
                        } else {
                            // A transport failure reports -5 with
                            // AuthNetworkErrorLoginCenterLogin, a different code from the
                            // needGuestLogin case.
                            LoggerImpl.w(AuthDataInterface.TAG, "[Login] [internalAccountLogin] network error : ${loginResult.response.result}")
                            AuthImpl.isLoginInProgress = false
                            AuthImpl.onLoginFinish(
                                result = ResultAPI(
                                    -5,
                                    ResultAPI.Code.AuthNetworkErrorLoginCenterLogin,
                                    "[Login] [internalAccountLogin] network error : ${loginResult.response.result}"
                                ),
                                type = AuthDataInterface.LoginType.ACCOUNT,
                                currentAccount = null,
                                recentAccount = null,
                                apiName = fApiName,
                                listener = listener
                            )
                        }
                    }
                } else {
                    // Any unsuccessful dialog result is reported as a cancellation with -6, and
                    // the dialog result is included in the message.
                    LoggerImpl.w(AuthDataInterface.TAG, "[Login] [internalAccountLogin] Hive Login canceled : $loginHiveResult")
                    AuthImpl.isLoginInProgress = false
                    AuthImpl.onLoginFinish(
                        result = ResultAPI(-6, ResultAPI.Code.AuthHIVESocialLoginCancelled, "[Login] [internalAccountLogin] Hive Login canceled : $loginHiveResult"),
                        type = AuthDataInterface.LoginType.ACCOUNT,
                        currentAccount = null,
                        recentAccount = null,
                        apiName = fApiName,
                        listener = listener
                    )
                }

                // This is reached on every path except needGuestLogin, right after the request is
                // issued or the cancellation is reported.
                activity.finish()
            }
        })
        // The dialog is shown only after its listener is attached, so every result reaches the
        // handler above.
        socialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed only when isCalledFinish() reports false, that is, when the
        // activity is torn down without finish() having been called.
        if (!isCalledFinish()) {
            socialDialog.dismiss()
        }
        // The base class's cleanup runs after the dialog is handled.
        super.onDestroy(activity)
    }
}

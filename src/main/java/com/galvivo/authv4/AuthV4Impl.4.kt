package com.galvivo.authv4

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.push.PushImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Finish handlers for the AuthV4 flows. Every listener callback is posted to the main looper, so
 * listeners never run on the caller's thread.
 */
object AuthV4Impl: HiveAuthV4 {
    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the others that share this
     * context.
     */
    private val defaultDispatcher: CoroutineContext = Dispatchers.Default + SupervisorJob()
    private val mainLooperHandler: Handler = Handler(Looper.getMainLooper())

    var isSetup: Boolean = false
    private var internalAuthV4SetupListener: AuthV4.AuthV4SetupListener? = null

    var isAutoSignIn: Boolean = false

    var isInProgressSign: Boolean = false

    /**
     * Merges the agreements from the UI into the saved agreed data, then always calls
     * onAgreementFinish. If agreementList is null, the saved data is passed on unchanged.
     */
    fun onAgreementUiResult(agreementList: ArrayList<Agreement>?, cont: CancellableContinuation<Boolean>) {
        LoggerImpl.d(AuthV4.TAG, "[Setup. on agreement result & finish}")

        var agreementJsonArray = JSONArray()

        val savedAgreedArrString = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        if (!savedAgreedArrString.isNullOrBlank()) {
            try {
                // Saved data that is not a valid JSON array is dropped and replaced with an empty
                // one. The next save then overwrites it.
                agreementJsonArray = JSONArray(savedAgreedArrString)
            } catch (e: Exception) {
                agreementJsonArray = JSONArray()
            }
        }

        if (agreementList != null) {
            try {
                var isAgreedInList: Boolean = false
                agreementList.forEach { agreement ->
                    LoggerImpl.dL(AuthV4.TAG, "[onAgreementResult] $agreement")
                    // If every entry is skipped, isAgreedInList stays false and nothing is saved.
                    if (agreement.type.isNullOrBlank() && agreement.scheme.isNullOrBlank()) {
                        // entries without type and scheme are skipped
                    } else {
                        isAgreedInList = true
                        val agreeObj = JSONObject()
                        agreeObj.put(HiveKeys.KEY_type, agreement.type)
                        agreeObj.put(HiveKeys.KEY_scheme, agreement.scheme)
                        agreeObj.put(HiveKeys.KEY_app_version, Android.appVersion)
                        agreeObj.put(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                        agreeObj.put(HiveKeys.KEY_country, agreement.country)
                        agreeObj.put(HiveKeys.KEY_language, Android.language)
                        agreeObj.put(HiveKeys.KEY_game_language, ConfigurationImpl.HiveLanguage)

                        var inserted = false
                        // replace a saved entry of the same type ("terms" also needs the same country), otherwise append
                        val prevJsonObjList = agreementJsonArray
                        for (index in 0 until prevJsonObjList.length()) {
                            val prevJO = prevJsonObjList.optJSONObject(index) ?: continue
                            val prevType = prevJO.optString("type")
                            if (prevType != agreement .type) {
                                continue
                            }

                            // Only the first saved entry that matches is replaced. For "terms",
                            // the saved entry also needs the same country. For example, saved
                            // terms/KR plus incoming terms/US keeps both.
                            if ("terms" != agreement.type) {
                                prevJsonObjList.put(index, agreeObj)
                                inserted = true
                                break
                            } else {
                                val prevCountry = prevJO.optString("country")
                                if (prevCountry == agreement.country) {
                                    prevJsonObjList.put(index, agreeObj)
                                    inserted = true
                                    break
                                }
                            }

                        }

                        if (!inserted) {
                            agreementJsonArray.put(agreeObj)
                        }

                        // apply the push consent carried in the scheme's "agreement" parameter
                        try {
                            val scheme = agreement.scheme
                            val uri: Uri = Uri.parse(scheme)
                            val agreeStr = uri.getQueryParameter("agreement")
                            // The parameter has to be Base64 of a JSON object. A decoding or
                            // parsing failure is caught below and only logged, so the entry is
                            // still saved and the loop goes on.
                            val agreementJson = if (agreeStr == null) null
                                            else StringUtil.toBase64Decode(agreeStr.toByteArray())?.let { String(it) }?.let {
                                                JSONObject(it)
                                            }

                            agreementJson?.let {
                                val item = it.optJSONObject("item")
                                item?.let {
                                    // Push consent is applied only when "push" is present. A
                                    // missing "night_push" counts as false.
                                    if (it.has("push"))  {
                                        val pushUsable = it.optBoolean("push", false)
                                        val cloudPushUsable = it.optBoolean("night_push", false)
                                        PushImpl.onAgreement(agreement.show, Push.RemotePush(pushUsable, cloudPushUsable))
                                    }
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            LoggerImpl.i(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST scheme parsing failed. - $e")
                        }
                    }
                }

                // Saving new agreed data also clears the list of players it was sent for and sets
                // the sent-before-login flag to false.
                if (agreementJsonArray.length() > 0 && isAgreedInList) {
                    Property.INSTANCE.setValue("authv4.agreement_agreed_data", agreementJsonArray.toString())
                    Property.INSTANCE.setValue("authv4.agreement_sent_player_list", "")
                    Property.INSTANCE.setValue("authv4.agreement_is_sent_before_login", "false")
                    Property.INSTANCE.writeProperties()
                    LoggerImpl.d(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST added.")
                } else {
                    LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO")
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: $e")
            }
        }

        // Set whether or not anything was saved.
        Property.INSTANCE.setValue("authv4.agreement_agreed_ever", "true")
        Property.INSTANCE.writeProperties()

        onAgreementFinish(agreementJsonArray, cont)
    }

    fun onCheckProviderFinish(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?, fApiName: String?, listener: AuthV4.AuthV4CheckProviderListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $result\n" +
                "providerInfo: $providerInfo")
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onDeviceProviderInfo(result, providerInfo)
        }
    }

    fun onConnectFinish(connectResult: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?, fApiName: String?, listener: AuthV4.AuthV4ConnectListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $connectResult\n" +
                            "conflictPlayer: $conflictPlayer")
        LoggerImpl.iR(AuthV4.TAG, "onConnectFinish - \nresult: $connectResult\n" +
                            "conflictPlayer: ${conflictPlayer?.playerId}")

        val playerInfo = AuthV4Account.getPlayerInfo()

        // On success with a signed-in player, the connect result waits until getProfile returns.
        // The profile result is only logged, so the connect result is reported either way.
        if (connectResult.isSuccess() && playerInfo != null) {
            // fetch the signed-in player's profile before reporting the connect result
            ArrayList<Long>().run {
                add(playerInfo.playerId)
                getProfile(this, object : AuthV4.AuthV4GetProfileListener {
                    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
                        LoggerImpl.d(AuthV4.TAG, "[onConnectFinish] getProfile(${playerInfo.playerId}) result: $result")
                        mainLooperHandler.post {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, connectResult.toString())
                            listener?.onAuthV4Connect(connectResult, conflictPlayer)
                        }
                    }
                })
            }
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, connectResult.toString())
                listener?.onAuthV4Connect(connectResult, conflictPlayer)
            }
        }
    }

    fun onDisconnectFinish(result: ResultAPI, fApiName: String?, listener: AuthV4.AuthV4DisconnectListener?) {
        LoggerImpl.i(AuthV4.TAG, "onDisconnectFinish - \nresult: $result")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4Disconnect(result)
        }
    }

    //setup
    fun onMaintenanceFail(buttonActionType: MaintenanceDialog.MaintenanceActionType) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")
        // Every action except DONE maps to -17 with a DoExit code. DONE maps to 0.
        val resultAPI = when(buttonActionType) {
            MaintenanceDialog.MaintenanceActionType.TIMEOVER -> {
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
            }
            MaintenanceDialog.MaintenanceActionType.OPEN_URL -> {
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
            }
            MaintenanceDialog.MaintenanceActionType.EXIT -> {
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
            }
            MaintenanceDialog.MaintenanceActionType.DONE -> {
                ResultAPI(0, ResultAPI.Code.AuthV4MaintenanceActionDone, "")
            }
            else -> {
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
            }
        }

        onSetupFail(resultAPI)
    }

    private fun onSetupFail(resultApi: ResultAPI) {
        // Only the DoExit codes reset memory. DONE and other errors keep the current state.
        when(resultApi.code) {
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit -> {
                memoryReset()
            }
            else -> {
                // ResultAPI.Code.AuthV4MaintenanceActionDone
                // other error
            }
        }

        mainLooperHandler.post {
            // A failed setup always reports isAutoSignIn false and null did and provider list.
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null,  null)
        }
    }

    private fun onSetupFinish(resultAPI: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) {
        val finishLog = """
            [Setup. onSetupFinish]
            resultAPI : $resultAPI
            isAutoSignIn : $isAutoSignIn
            did : $did
            providerList: ${providerTypeList?.toString()}
        """.trimIndent()
        LoggerImpl.i(AuthV4.TAG, finishLog)

        printLogRefSDKVersion()

        // Setup state and lifecycle change only on success. The listener gets the passed-in values
        // either way.
        if (resultAPI.isSuccess()) {
            this.isAutoSignIn = isAutoSignIn
            isSetup = true
            HiveLifecycle.onSetupFinished()
        }

        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultAPI, isAutoSignIn, did, providerTypeList)
        }
    }

    fun onSignInFinish(signInResult: ResultAPI, playerInfo: AuthV4.PlayerInfo?, fApiName: String?, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onSignInFinish - \nresult: $signInResult\n" +
                "playerInfo: $playerInfo")
        LoggerImpl.iR(AuthV4.TAG, "onSignInFinish - \nresult: $signInResult\n" +
                            "playerInfo: ${playerInfo?.playerId}")

        printLogRefSDKVersion()

        if (signInResult.isSuccess() && playerInfo != null) {
            // isInProgressSign is cleared before the callback is posted, on every branch.
            CoroutineScope(defaultDispatcher).launch {
                isInProgressSign = false
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
                    listener?.onAuthV4SignIn(signInResult, playerInfo)
                }
            }
        } else {
            // NeedSignIn signs out first. The sign-out result is ignored, and the listener gets
            // the original sign-in result.
            if (signInResult.code == ResultAPI.Code.AuthV4NeedSignIn) {
                isInProgressSign = false
                // sign out first, then report the original sign-in result
                signOut(object : AuthV4.AuthV4SignOutListener {
                    override fun onAuthV4SignOut(result: ResultAPI) {
                        mainLooperHandler.post {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
                            listener?.onAuthV4SignIn(signInResult, playerInfo)
                        }
                    }
                })

            } else {
                isInProgressSign = false
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
                    listener?.onAuthV4SignIn(signInResult, playerInfo)
                }
            }
        }
    }

    fun onSignOutFinish(result: ResultAPI, fApiName: String?, listener: AuthV4.AuthV4SignOutListener?) {
        LoggerImpl.i(AuthV4.TAG, "onSignOutFinish - \nresult: $result")

        // Only a successful sign-out clears isAutoSignIn and notifies the lifecycle. The listener
        // is called in both cases.
        if (result.isSuccess()) {
            isAutoSignIn = false
            HiveLifecycle.onSignOut()
        }

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4SignOut(result)
        }
    }

    private fun printLogRefSDKVersion() {
        // Runs on a background coroutine so the finish handlers don't wait for the version lookup.
        CoroutineScope(Dispatchers.Default).launch {
            LoggerImpl.i(AuthV4.TAG, "Reference SDK version: ${ConfigurationImpl.getReferenceSDKVersion()}")
        }
    }
}

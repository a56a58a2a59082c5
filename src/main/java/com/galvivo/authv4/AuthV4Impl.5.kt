package com.galvivo.authv4

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

// Setup-flow steps of AuthV4Impl: agreement, gamer ID, IDP list, provisioning, sign-in type,
// promotion download, conflict resolution and metadata setup.
// Used here, declared elsewhere in AuthV4Impl:
//   private fun onAgreementNotShowFinish(cont: CancellableContinuation<in Boolean>)
//   private fun onSetupFail(resultApi: ResultAPI)
//   private fun onSetupFinish(resultAPI: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>)
//   class Agreement : DataModel, Parcelable
object AuthV4Impl : HiveAuthV4 {
    /**
     * Starts empty until processGetIDPList succeeds.
     */
    private var idpList: ArrayList<AuthV4.ProviderType> = ArrayList()

    /**
     * Posts maintenance runnables to the main looper because they show UI.
     */
    private val mainLooperHandler: Handler = Handler(Looper.getMainLooper())

    private fun processAgreement(
        responseProvisionGetAgreement: GetAgreement.GetAgreementResponse,
        cont: CancellableContinuation<Boolean>
    ) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. process Agreement]")

        if (responseProvisionGetAgreement.reviewUrl.isNotBlank()) {
            // The review URL is stored only when non-blank, so a blank value in a later response
            // keeps the stored one.
            Property.INSTANCE.setValue("authv4.agreement_review_url", responseProvisionGetAgreement.reviewUrl)
            Property.INSTANCE.writeProperties()
        }

        val prevAgreementEverypageRead = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        val prevAgreementEverpageReadEver =
            Property.INSTANCE.getValue("authv4.agreement_agreed_ever")?.toBoolean() ?: false

        if (prevAgreementEverypageRead.isNullOrBlank() || !prevAgreementEverpageReadEver) {
        }

        if (responseProvisionGetAgreement.isSuccess) {
            val agreementList: ArrayList<Agreement> = ArrayList()

            responseProvisionGetAgreement.agreementJsonArray?.let {
                for (index in 0 until it.length()) {
                    // Elements that are not JSON objects give null and are skipped without a log.
                    val jObject: JSONObject? = it.optJSONObject(index)

                    jObject?.run {
                        try {
                            val show = optBoolean("show")
                            val viewMode =
                                Agreement.ViewMode.getViewMode(optString("view_mode"))
                                    ?: Agreement.ViewMode.OPTION
                            val type = optString("type")
                            // optString returns an empty string for a missing key, so a missing or
                            // blank type throws here. The catch below logs it and skips only this
                            // entry.
                            if (type.isNullOrBlank()) {
                                throw Exception("invalid agreement type: $type")
                            }
                            val url = optString("url")
                            val groupCode = optString("group_code")
                            // Version is -1 when the key is absent or not a number.
                            val version = optInt("version", -1)
                            val reviewUrl = optString("review_url")
                            val scheme = optString("scheme")

                            agreementList.add(
                                Agreement(
                                    "",
                                    responseProvisionGetAgreement.hiveCountry,
                                    show,
                                    viewMode,
                                    type,
                                    url,
                                    groupCode,
                                    version,
                                    reviewUrl,
                                    scheme
                                )
                            )
                        } catch (exception: Exception) {
                            LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $exception")
                        }
                    }
                }

                if (agreementList.isNotEmpty()) {
                    val agrList: ArrayList<Agreement> = ArrayList()

                    // Keep agreements that are shown with a URL, or that carry a scheme
                    for (agr in agreementList) {
                        val url = if (agr.show) {
                            agr.url
                        } else {
                            null
                        }

                        // An agreement is kept if it is shown and has a non-blank URL, or if it
                        // has a non-blank scheme whatever its show flag. The URL of a hidden
                        // agreement never counts. So show=false with a scheme is kept, and
                        // show=true with a blank URL and no scheme is dropped.
                        if ((agr.show && !url.isNullOrBlank()) || !agr.scheme.isNullOrBlank()) {
                            agrList.add(agr)
                        }
                    }

                    if (agrList.isNotEmpty()) {
                        // The UI callback takes over cont. Every other branch hands cont to
                        // onAgreementNotShowFinish, so each path passes the continuation on
                        // exactly once.
                        HiveUiActivity.launch(HiveActivity.recentActivity, ProcessAgreementCallback(agrList, cont))
                    } else {
                        onAgreementNotShowFinish(cont)
                    }
                } else {
                    onAgreementNotShowFinish(cont)
                }
            } ?: onAgreementNotShowFinish(cont)
        } else {
            onAgreementNotShowFinish(cont)
        }
    }

    /**
     * Suspends until the agreement step or the maintenance callback resumes cont with a Boolean.
     */
    private suspend fun processAgreementWithMaintenance(result: Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i(AuthV4.TAG, "[Setup. process agreement maintenance]")

            val resultAPI = result.first
            val responseProvisionGetAgreement = result.second.response
            val maintenanceInfos = result.third

            // When the agreement request failed, maintenance info is ignored and processAgreement
            // ends the step without UI.
            if (responseProvisionGetAgreement.isSuccess) {
                if (maintenanceInfos.isNotEmpty()) {
                    // Maintenance popups start from the first entry on the main thread. The
                    // callback receives the agreement response and cont.
                    mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfos, ProcessAgreementMaintenanceCallback(responseProvisionGetAgreement, cont)))
                } else {
                    processAgreement(responseProvisionGetAgreement, cont)
                }
            } else {
                processAgreement(responseProvisionGetAgreement, cont)
            }
        }
    }

    private fun processGamerId(
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        signInListener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId()")

        // With a gamer ID, the gamer ID UI gets the signature and URL. Without one, sign-in
        // proceeds directly with an empty second argument. A failed check ends sign-in through
        // onSignInFinish with null.
        AuthV4Network.isGamerId(provider) { resultAPI: ResultAPI, hasGamerId: Boolean, signature: String, url: String ->
            if (resultAPI.isSuccess) {
                if (hasGamerId) {
                    HiveUiActivity.launch(
                        HiveActivity.recentActivity,
                        Intent().apply {
                            putExtra("hive_ui_clear_background", true)
                        },
                        GamerIdSignInCallback(
                            provider,
                            signature,
                            url,
                            fApiName,
                            signInListener
                        )
                    )
                } else {
                    internalSignInProvider(provider, "", fApiName, signInListener)
                }
            } else {
                onSignInFinish(resultAPI, null, fApiName, signInListener)
            }
        }
    }

    /**
     * Same branching as processGamerId, keyed by authKey instead of a provider.
     */
    private fun processCustomGamerIdResult(authKey: String, fApiName: String, listener: AuthV4.AuthV4SignInListener, resultAPI: ResultAPI, hasGamerId: Boolean, signature: String, url: String) {
        if (resultAPI.isSuccess) {
            if (hasGamerId) {
                val intent =
                    Intent().apply {
                        putExtra("hive_ui_clear_background", true)
                    }
                HiveUiActivity.launch(
                    HiveActivity.recentActivity,
                    intent,
                    CustomGamerIdSignInCallback(
                        signature,
                        url,
                        authKey,
                        fApiName,
                        listener
                    )
                )
            } else {
                internalCustomSignInProvider(
                    authKey,
                    "",
                    fApiName,
                    listener
                )
            }
        } else {
            onSignInFinish(
                resultAPI,
                null,
                fApiName,
                listener
            )
        }
    }

    /**
     * Returns false only for AuthV4ServiceShutdown, after reporting setup failure. Any other
     * failure returns true and leaves idpList as it was.
     */
    private fun processGetIDPList(result: Triple<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>>): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Get IDP List]")

        val resultAPI = result.first
        val response = result.second
        val providerTypeList = result.third

        if (resultAPI.isSuccess) {
            // The list is replaced as a whole. processSignInType reads it to decide the setup
            // result.
            idpList = providerTypeList

            return true
        }

        if (resultAPI.code == ResultAPI.Code.AuthV4ServiceShutdown) {
            onSetupFail(resultAPI)

            return false
        }

        return true
    }

    private suspend fun processProvisionBlockedCountry(result: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        return suspendCancellableCoroutine { cont ->
            val resultAPI = result.first
            val response = result.second
            val maintenanceInfos = result.third

            if (resultAPI.isSuccess) {
                LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")

                if (maintenanceInfos.isNotEmpty()) {
                    mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfos, ProvisionBlockedCountryCallback(cont)))
                } else {
                    // The isActive checks skip resuming once the continuation is cancelled or
                    // already completed.
                    if (cont.isActive) {
                        cont.resume(true)
                    }
                }
            } else {
                LoggerImpl.wL(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed : ${response.response}")
                LoggerImpl.wR(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed")

                // Setup failure is reported before the caller sees false.
                `onSetupFail`(resultAPI)

                if (cont.isActive) {
                    cont.resume(false)
                }
            }
        }
    }

    private fun processProvisionIntegration(result: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Provision Integration]")

        val resultAPI = result.first
        val response = result.second

        if (resultAPI.isSuccess) {
            // The did is stored only when it is non-blank and the inner response succeeded.
            // Otherwise HiveLifecycle.did keeps its earlier value, which processSignInType checks.
            if (response.response.did.isNotBlank() && response.response.isSuccess) {
                HiveLifecycle.did = response.response.did
            }
            response.response.mirrorDomainJSONObject?.let {
                UrlManager.setMirrorUrl(it)
            }
            // Resets the stored download result. requestProvisionDownload sets it to true after a
            // successful addDownload.
            AuthV4Verifier.saveCheckDownloadResult(false)
            // Stored as the string "true".
            Property.INSTANCE.setValue("authv4.agreement_is_sent_before_login", "true")
            Property.INSTANCE.writeProperties()
        }
    }

    private suspend fun processProvisionIntegrationMaintenance(result: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i(AuthV4.TAG, "[Setup. Provision Integration Maintenance]")

            val resultAPI = result.first
            val maintenanceInfos = result.third

            // A failure reports setup failure and resumes with false. A success with maintenance
            // entries leaves the resume to the popup callback.
            if (resultAPI.isFailure) {
                `onSetupFail`(resultAPI)

                if (cont.isActive) {
                    cont.resume(false)
                }
            } else {
                if (maintenanceInfos.isNotEmpty()) {
                    mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfos, ProvisionIntegrationMaintenanceCallback(cont)))
                } else {
                    if (cont.isActive) {
                        cont.resume(true)
                    }
                }
            }
        }
    }

    /**
     * Without stored player info and with an empty idpList, the result is -8 InvalidResponseData,
     * overriding a did error. With a blank did and a non-empty idpList, it is -5 InvalidParamDid.
     * alreadySignIn is passed along in every case.
     */
    private fun processSignInType() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. processSignInType]")

        var resultAPI = ResultAPI()
        val did = HiveLifecycle.did

        if (did.isNullOrBlank()) {
            resultAPI =
                ResultAPI(-5, ResultAPI.Code.AuthV4InvalidParamDid, "did is null")
        }

        val playerInfo = AuthV4Account.readPlayerInfo()
        val alreadySignIn = (playerInfo != null)

        val result =
            if (alreadySignIn || idpList.isNotEmpty()) {
                resultAPI
            } else {
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4InvalidResponseData
                )
            }

        `onSetupFinish`(result, alreadySignIn, did, idpList)
    }

    private fun requestNoticePopupSettleBill(kind: Int) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill]")

        // Runs the request off the caller's thread. The result is only logged and nobody is
        // notified.
        Thread {
            val resultAPI = AuthV4Network.Provision.noticePopupSettleBill(kind)

            if (resultAPI.isSuccess) {
                LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] success")
            } else {
                LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] failed, $resultAPI")
            }
        }.start()
    }

    private fun requestPromotionDownloadInfo(showNotice: Boolean) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request promotion download info, for CPI")

        // Does nothing when the promotion module is absent or is not a HivePromotion.
        HiveModuleManager.getHiveModule(HivePromotion::class.java.name)
            ?.let {
                if (it is HivePromotion) {
                    it.requestDownloadInfo("v4", showNotice)
                }
            }
    }

    private suspend fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestProvisionDownload]")

        if (AuthV4Verifier.checkDownload(true)) {
            val add = AuthV4Network.Provision.addDownload()
            // The cast throws if request() returns another type.
            val result = add.request() as AddDownload

            // The stored result stays unchanged when the download request fails.
            if (result.response.isSuccess) {
                AuthV4Verifier.saveCheckDownloadResult(true)
            }
        }
    }

    /**
     * Logs the result under tag before invoking the listener. The other resolveConflict variants
     * share this body.
     */
    private fun resolveConflictCallbackFirst(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    private fun resolveConflictCallbackSecond(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    private fun resolveConflictCallbackThird(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    private fun resolveConflictCallbackFourth(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    private fun resolveConflictCallbackFifth(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    private fun resolveConflictNestedCallback(
        tag: String,
        resultAPI: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, tag, resultAPI.toString())
        listener.onAuthV4ResolveConflict(
            resultAPI
        )
    }

    /**
     * Configuration is filled only on success. The primaryClientId check runs on the response
     * either way.
     */
    private fun setMetadataToConfiguration(result: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        val resultAPI = result.first
        val response = result.second.response

        var pass = true

        if (resultAPI.isSuccess) {
            com.galvivo.core.Configuration.run {
                hiveCountry = response.hiveCountry
                // A missing timezone becomes an empty JSONObject. A missing whiteListDomains stays
                // null.
                timezone = response.timezone ?: JSONObject()
                whiteListDomains = response.whiteListDomains?.toString()
                minGooglePlayServices = response.minGooglePlayServices
                googleLegacySupport = response.googleLegacySupport
                company = response.company
                companyName = response.companyName
                companyIndex = response.companyIndex
                appindex = response.appindex
                gameId = response.gameId
                gameIndex = response.gameIndex
                offlineMode = response.isOfflineMode
                ccuDeactivate = response.isCcuDeactivate
                isEEACountry = response.isEEACountry
                primaryClientId = response.primaryClientId
                verificationMode = response.verificationMode
            }
        }
        // A blank primaryClientId reports setup failure with -13 InvalidParam and returns false.
        if (response.primaryClientId.isBlank()) {
            pass = false
            `onSetupFail`(
                ResultAPI(
                    -13,
                    ResultAPI.Code.AuthV4InvalidParam,
                    "Client authentication failed: unknown client."
                )
            )
        }

        return pass
    }

    /**
     * Logs under the given API name, then hands the same result to the listener.
     */
    private fun showAdultConfirmCallback(_lastApiName: String, _lastAuthAdultConfirmData: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, _lastApiName, _lastAuthAdultConfirmData.toString())
        listener.onAuthV4AdultConfirm(
            _lastAuthAdultConfirmData
        )
    }
}

/*
 * Runs the AuthV4 setup sequence as a suspend function. It turns away calls made after
 * initialization or while another setup is running, parses the configuration XML, then starts
 * reporting, the emulator check and downloads in the background. Meanwhile it awaits the metadata,
 * agreement, provision integration and IDP list results in a fixed order. Each AuthV4Impl
 * processing step returns false to stop the flow early. Timing separates UI-delayed spans from the
 * rest of setup.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.NetworkSessionDelimiter
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun setup(
    scope: CoroutineScope,
    authV4SetupListener: AuthV4.AuthV4SetupListener?,
) {
    // totalTime holds the start timestamp until the end of setup turns it into elapsed time.
    var totalTime: Long = 0
    totalTime = System.currentTimeMillis()
    var additionalTime: Long = 0

    if (AuthImpl.isInitialize) {
        withContext(Dispatchers.Main) { setupAlreadyInitialized(authV4SetupListener) }
        return
    }

    if (AuthV4Impl.isInProgressSetup) {
        withContext(Dispatchers.Main) { setupInProgress(authV4SetupListener) }
        return
    }
    // The flag is set right after the in-progress check, so a second call made while this one runs
    // goes to setupInProgress.
    AuthV4Impl.isInProgressSetup = true

    NetworkSessionDelimiter.reset()

    val callerStackKey = LoggerImpl.getCallMethodName(2)

    // Because `let` is used without a safe call, the forwarder is installed even when the listener
    // is null. It receives the caller name captured above.
    authV4SetupListener.let {
        AuthV4Impl.internalAuthV4SetupListener = AuthV4ImplSetupResultForwarder(callerStackKey, it)
    }

    //region CONFIGURATION PARSE & INITIALIZE
    val result = scope.async(AuthV4Impl.defaultDispatcher) {
        val parseResult = ConfigurationImpl.parseXmlConfigurationFile()
        if (parseResult) {
            val ageGateU13 = Configuration.ageGateU13
            if (ageGateU13) {
                try {
                    LoggerImpl.i(
                        AuthV4.TAG,
                        "Saved AgeGateU13 : " + ageGateU13
                    )
                    ConfigurationImpl.setAgeGateU13(ageGateU13)
                } catch (e: Exception) {
                    // ignored
                }
            }
        } else {
            // On parse failure the listener gets AuthV4InvalidConfigurationXml on the main thread,
            // and the in-progress flag is cleared so setup can be started again.
            withContext(Dispatchers.Main) {
                Log.e("Hive", "parse error - check configuration xml file")
                AuthV4Impl.isInProgressSetup = false
                authV4SetupListener?.onAuthV4Setup(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.AuthV4InvalidConfigurationXml,
                        "parse error - check configuration xml file"
                    ),
                    false,
                    null,
                    null
                )
            }
        }
        parseResult
    }
    // Awaiting here holds back all later steps until parsing ends. A false result stops setup
    // after the listener has already been told.
    if (!result.await()) {
        return
    }
    //endregion

    //region REPORT SETUP
    scope.launch(AuthV4Impl.defaultDispatcher) {
        setupAdvertisingIdLog(authV4SetupListener)
        setupLogVersion()
    }
    //endregion

    //region EMULATOR CHECK
    AuthV4Impl.mainLooperHandler.post {
        Android.isEmulator()
        AuthV4Impl.checkEmulator()
    }
    //endregion

    //region LOAD INITIAL DATA
    scope.launch(AuthV4Impl.ioDispatcher) {
        setupProvisionDownload()
        setupPromotionDownload()
    }
    //endregion

    val metaData = scope.async(AuthV4Impl.ioDispatcher) { setupMetaDataFlow() }
    val agreementsData = scope.async(AuthV4Impl.ioDispatcher) { setupAgreementFlow() }
    val dispatchTime = System.currentTimeMillis()

    // Metadata
    val metaDataResult = metaData.await()
    // Metadata must be applied to the configuration before the SDK_BEGIN funnel log and the
    // blocked-country check run.
    if (!AuthV4Impl.setMetadataToConfiguration(metaDataResult)) {
        return
    }
    AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)

    // Provision Blocked Country
    if (!AuthV4Impl.processProvisionBlockedCountry(metaDataResult)) {
        return
    }

    //region AGREEMENT
    val agreementResult = agreementsData.await()
    // A null agreement result skips agreement processing instead of stopping setup.
    if (agreementResult != null) {
        if (!AuthV4Impl.processAgreementWithMaintenance(agreementResult)) return
    }
    //endregion
    additionalTime += System.currentTimeMillis() - dispatchTime

    // Integration and the IDP list are requested together, but the IDP list is awaited only after
    // maintenance handling lets setup continue.
    val provisionIntegrationData = scope.async(AuthV4Impl.ioDispatcher) {
        AuthV4Network.Provision.integration()
    }
    val idsData = scope.async(AuthV4Impl.ioDispatcher) {
        AuthV4Network.idp()
    }

    val integrationResult = provisionIntegrationData.await()

    AuthV4Impl.processProvisionIntegration(integrationResult)

    val maintenanceTime = System.currentTimeMillis()
    val maintenanceResult = AuthV4Impl.processProvisionIntegrationMaintenance(integrationResult)
    // The NOTICE_POPUP funnel log is sent whether or not maintenance handling lets setup continue.
    AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)
    if (!maintenanceResult) {
        return
    }
    // additionalTime sums both waiting spans. For example, 500 ms of delay out of a 1500 ms total
    // is logged as 1000 ms of flow time.
    additionalTime += System.currentTimeMillis() - maintenanceTime

    val idsResult = idsData.await()
    if (!AuthV4Impl.processGetIDPList(idsResult)) return

    AuthV4Impl.processSignInType()

    totalTime = System.currentTimeMillis() - totalTime
    LoggerImpl.i("Setup flow ui delayed $additionalTime ms")
    LoggerImpl.i("Setup flow time is ${totalTime - additionalTime} ms")
    LoggerImpl.i("Setup flow full completed in $totalTime ms")
}

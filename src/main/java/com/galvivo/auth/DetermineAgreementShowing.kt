/*
 * Decides what to do with the user-agreement response and returns the decision as a Triple of a
 * code, the response (possibly modified) and a Boolean flag. The decision comes from errno,
 * agreement_show, the ex-URL fields and any locally recorded agreement version. Along the way it
 * stores agreementShowValue and checkedAgreementVersion on AuthImpl, may forward push consent to
 * PushImpl, and may edit agreement_version and agreement_url on the response itself. The caller
 * passes the Triple to showAgreement, so any field changed here is what that step sees.
 */
package com.galvivo.auth

import android.net.Uri
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.StringUtil
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.push.PushImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * 이용약관을 챙겨본다.
 * 결과의 첫 값: 0 = 노출, 1 = 무시, 2 = 오류
 * @param getAgreement 이용 약관 정보
 */
internal suspend fun AuthImpl.determineAgreementShowing(
    getAgreement: GetAgreement.GetAgreementResponse?
): Triple<
        Int,
        GetAgreement.GetAgreementResponse?,
        Boolean
> = coroutineScope {
    LoggerImpl.i(AuthDataInterface.TAG, "[determinAgreementShowing (initialize flow 4). 약관 노출 여부 판단]")
    // Every branch below calls resume exactly once before it returns. Nothing in the block
    // suspends on another thread, so the result is available as soon as the branching finishes.
    suspendCancellableCoroutine { continuation->
        if (getAgreement == null) {
            continuation.resume(Triple(2, null, false))
            return@suspendCancellableCoroutine
        }
        // This is stored before the errno check, so a response carrying an error still updates
        // agreementShowValue.
        agreementShowValue = getAgreement.agreement_show

        // Any non-zero errno counts as an error, whatever the other fields hold.
        if (getAgreement.errno != 0) {
            LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, error (get_agreement response)")
            continuation.resume(
                Triple(
                    2,
                    getAgreement,
                    false
                )
            )
            return@suspendCancellableCoroutine
        }

        // The main agreement is not flagged for showing, but push consent
        // may still be carried in agreement_scheme.
        if (getAgreement.agreement_show == 0) {
            LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 2")
            // The scheme is only read when it has non-blank text. Any parse failure is caught
            // below and only logged, so the result on this branch does not depend on whether push
            // consent was found.
            if (getAgreement.agreement_scheme.isNotBlank()) {
                try {
                    val uri = Uri.parse(getAgreement.agreement_scheme)
                    // A missing "agreement" query parameter throws, which goes straight to the
                    // catch below.
                    val agreement = uri.getQueryParameter("agreement")
                        ?: throw Exception("agreement is null")

                    // The parameter is Base64 text that decodes to JSON. A null decode result is
                    // turned into an exception in the run block.
                    val decode = StringUtil.toBase64Decode(agreement.toByteArray())
                    decode?.let { bytes ->
                        val json = String(bytes)
                        val result = JSONObject(json)
                        val item = result.optJSONObject("item")
                        // Push consent is forwarded only when "item" exists and contains a "push"
                        // key. A missing night_push value defaults to false.
                        if (null != item && true == item.has("push")) {
                            val pushOn = item.optBoolean("push", false)
                            val nightPush = item.optBoolean("night_push", false)
                            PushImpl.onAgreement(
                                false, Push.RemotePush(pushOn, nightPush)
                            )
                        }
                    } ?: kotlin.run {
                        throw Exception("agreement is null")
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(
                        AuthDataInterface.TAG, "[initialize 3. processAgreement] " +
                                "agreement_scheme parsing failed. - $e"
                    )
                }
            }
            // The version is zeroed on the response object that is handed back to the caller.
            getAgreement.agreement_version = 0
            // Both conditions must hold: agreement_ex_show must equal 1 and agreement_ex_url must
            // not be blank. The same test reappears in both later branches.
            if (
                getAgreement.agreement_ex_show == 1 &&
                getAgreement.agreement_ex_url.isNotBlank()) {
                LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 2-1")
                // agreement_url is blanked, so the response returned with code 0 carries only the
                // ex URL.
                getAgreement.agreement_url = ""
                continuation.resume(
                    Triple(
                        0,
                        getAgreement,
                        true
                    )
                )
                return@suspendCancellableCoroutine
            }
            else {
                LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 2-2 (IGNORE SHOW AGREE)")
                continuation.resume(
                    Triple(
                        1,
                        getAgreement,
                        true
                    )
                )
            }
        } else {
            LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1")
            // Taken when isCheckedAgreement() returns true. The server's version is then compared
            // with the locally stored one.
            if (isCheckedAgreement()) {
                LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1")
                val agreementVersion = getAgreementVersionWithCountry(ConfigurationImpl.hiveCountry)
                // Only a stored value other than -1 is compared. A value of -1 falls to the ex-URL
                // check further down.
                if (agreementVersion != -1) {
                    // For example, a stored version of 3 with a server version of 4 gives code 0
                    // and records 4. A server version of 3 (not greater) goes on to the ex-URL
                    // check.
                    if (getAgreement.agreement_version > agreementVersion) {
                        LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1-1-1")
                        checkedAgreementVersion = getAgreement.agreement_version
                        continuation.resume(
                            Triple(
                                0,
                                getAgreement,
                                false
                            )
                        )
                        return@suspendCancellableCoroutine
                    } else {
                        if (
                            getAgreement.agreement_ex_show == 1 &&
                            getAgreement.agreement_ex_url.isNotBlank()) {
                            LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1-1-2-1")
                            getAgreement.agreement_url = ""
                            continuation.resume(
                                Triple(
                                    0,
                                    getAgreement,
                                    true
                                )
                            )
                            return@suspendCancellableCoroutine
                        } else {
                            LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1-1-2-2")
                            continuation.resume(
                                Triple(
                                    1,
                                    getAgreement,
                                    false
                                )
                            )
                        }
                    }
                } else {
                    if (
                        getAgreement.agreement_ex_show == 1 &&
                        getAgreement.agreement_ex_url.isNotBlank()) {
                        LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1-2-1")
                        getAgreement.agreement_url = ""
                        continuation.resume(
                            Triple(
                                0,
                                getAgreement,
                                true
                            )
                        )
                        return@suspendCancellableCoroutine
                    } else {
                        LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1-2-2")
                        // Before the ignore result is returned, the agreement log property is
                        // reset.
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
                        continuation.resume(
                            Triple(
                                1,
                                getAgreement,
                                true
                            )
                        )
                    }
                }
                return@suspendCancellableCoroutine
            } else {
                // The agreement has not been checked, so it is shown and the server's version is
                // recorded as the checked one.
                LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-2")
                checkedAgreementVersion = getAgreement.agreement_version
                continuation.resume(
                    Triple(
                        0,
                        getAgreement,
                        false
                    )
                )

            }
        }
    }
}

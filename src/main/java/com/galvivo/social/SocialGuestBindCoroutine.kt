/*
 * Redeems an authorization code for social tokens and completes the dialog's guest-bind login. On
 * success the tokens go into SocialAccount, and uid, session, peppermint and did are persisted
 * while the guest entries are blanked. On failure the uid refs are emptied and the error is
 * written to closeParam. Afterwards, standalone mode with errCode "2300" shows the repayment
 * module; otherwise AuthImpl is told of the login and the dialog is dismissed on the main thread.
 */
package com.galvivo.social

import android.webkit.CookieSyncManager

import com.galvivo.HiveActivity
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaGetAuthToken
import com.galvivo.standalone.HiveLifecycle

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * uid and uidSession are shared refs, so emptying them on failure is seen both by the caller and
 * by the steps further down.
 */
internal suspend fun SocialDialog.socialGuestBindCoroutine(authorizationCode: String, uid: Ref.ObjectRef<String>, uidSession: Ref.ObjectRef<String>, peppermint: String, did: String, errCode: String) {
  val protocol = Protocol(AcaGetAuthTokenRequestFactory).apply {
    autoRefreshOauthToken = false
    setParam(HiveKeys.KEY_appid, ConfigurationImpl.peppermintInitAppId)
    setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
    setParam(HiveKeys.KEY_grant_type, "authorization_code")
    setParam(HiveKeys.KEY_code, authorizationCode)
    setParam(HiveKeys.KEY_code_verifier, codeVerifier)
  }

  // The result is cast to AcaGetAuthToken, the type that AcaGetAuthTokenRequestFactory builds.
  val resultIAM = (protocol.request() as AcaGetAuthToken).response

  val accessToken = resultIAM.accessToken
  val refreshToken = resultIAM.refreshToken

  //store peppermint to property
  if (resultIAM.isSuccess && accessToken.isNotBlank()) {
    SocialAccount.apply {
      this.accessToken = accessToken
      this.refreshToken = refreshToken
    }

    Property.INSTANCE.apply {
      setValue(SocialKeys.UID, uid.element)
      setValue(SocialKeys.UID_SESSION_TOKEN, uidSession.element)
      setValue(SocialKeys.PEPPERMINT, peppermint)
      setValue(SocialKeys.DID, did)

      AuthImpl.peppermintCurrentUid = uid.element
      AuthImpl.peppermintCurrentSession = uidSession.element

      // The guest uid and guest entries are blanked before writeProperties, so they are saved
      // together with the new identity.
      setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
      setValue(SocialKeys.PEPPERMINT_GUEST, "")
      writeProperties()
    }
  } else {
    uid.element = ""
    uidSession.element = ""

    // runCatching keeps a JSON put failure from aborting the flow; if a put throws, closeParam
    // keeps its earlier value.
    runCatching {
      closeParam = JSONObject().also { obj ->
        obj.put("error_code", resultIAM.resCode)
        obj.put("error_msg", resultIAM.resMsg)
      }
    }
  }

  if (HiveLifecycle.isStandAlone && errCode == "2300") {
    val standAloneAccount = HiveLifecycle.getAccount().apply {
      vid = null
      this.uid = uid.element
      this.did = HiveLifecycle.getDid()
      vidSession = null
      oauthToken = SocialAccount
      this.uidSession = uidSession.element
    }

    withContext(Dispatchers.Main) {
      (HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment)?.also { repayment ->
        repayment.showRepayment(HiveActivity.getRecentActivity(), standAloneAccount) {
          CookieSyncManager.getInstance().sync()
          dismiss()
        }
      } ?: run {
        // -12000 is recorded when no Repayment module is registered; the ?. skips the put when
        // closeParam is null.
        closeParam?.put("error_code", -12000)
        dismiss()
      }
    }
  } else {
    withContext(Dispatchers.Main) {
      // After a failed token exchange, this call receives the emptied uid and session.
      AuthImpl.onC2SModuleLogin(uid.element, uidSession.element)
      CookieSyncManager.getInstance().sync()
      dismiss()
    }
  }
}

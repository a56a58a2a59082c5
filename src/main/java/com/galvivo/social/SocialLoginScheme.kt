/*
 * Reports the login to AuthImpl, then loads redirect_uri on the social server in the given dialog.
 * Without a redirect_uri, it runs the real-name check for oppo, huawei and vivo providers, and
 * otherwise syncs cookies and closes.
 */
package com.galvivo.social

import android.webkit.CookieSyncManager

import com.galvivo.auth.AuthImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal fun SocialDialog.socialLoginScheme(uid: Ref.ObjectRef<String>, uidSession: Ref.ObjectRef<String>, controlParams: JSONObject, socialDialog: SocialDialog) {
  AuthImpl.onC2SModuleLogin(uid.element, uidSession.element)

  // optString returns an empty string when the key is missing, so takeIf turns both a missing and
  // an empty value into null.
  val redirectUri = controlParams.optString("redirect_uri").takeIf { it.isNotEmpty() }
  if (!redirectUri.isNullOrEmpty()) {
    val url = "${UrlManager.SocialWeb.server}/$redirectUri".also {
      LoggerImpl.d("SOCIAL_URL_TEST", it)
    }

    socialDialog.loadUrl(url)
  } else {
    when (SocialV4ProviderAdapter.getAddedChinaProvider()?.serviceName?:"") {
      "oppo", "huawei", "vivo" -> {
        closeParam?.put("checkRealName", 0)
        handleSocialRequestCheckRealNameScheme(controlParams)
      }
      else -> {
        CookieSyncManager.getInstance().sync()
        dismiss()
      }
    }
  }
}

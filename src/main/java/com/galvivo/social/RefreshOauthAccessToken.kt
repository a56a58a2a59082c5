/*
 * Refreshes the current account's OAuth token, if present, then requests the OAuth access token.
 */
package com.galvivo.social

import com.galvivo.SocialHive
import com.galvivo.standalone.HiveLifecycle

private fun refreshOauthAccessToken(listener: SocialHive.AsyncRequestListener) {
    HiveLifecycle.getAccount().oauthToken?.refresh()
    SocialHiveImpl.getOauthAccessToken(listener)
}

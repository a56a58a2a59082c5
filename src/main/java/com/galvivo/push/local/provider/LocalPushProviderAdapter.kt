/*
 * Routes the static local-push calls to one replaceable provider instance, which defaults to
 * LocalPushProviderAndroidDefault. Each companion function forwards to whichever provider is set
 * when it is called. The base methods do nothing, so a subclass overrides only the operations it
 * supports.
 */
package com.galvivo.push.local.provider

import com.galvivo.Push
import com.galvivo.push.PushImpl
import java.util.ArrayList
import org.json.JSONObject

internal abstract class LocalPushProviderAdapter(@Suppress("UNUSED_PARAMETER") providerType: PushImpl.LocalPushType) {

    companion object {
        private var targetProvider: LocalPushProviderAdapter = LocalPushProviderAndroidDefault

        fun getInstance() : LocalPushProviderAdapter {
            return targetProvider
        }

        /**
         * Affects every later forwarded call and what getInstance returns; nothing keeps the
         * previous provider.
         */
        fun setExternalLocalPushProvider(provider: LocalPushProviderAdapter) {
            targetProvider = provider
        }

        fun registerLocalPush(jsonObj: JSONObject) {
            targetProvider.registerLocalPush(jsonObj)
        }

        fun registerLocalPush(localPush: Push.LocalPush?, listener: Push.LocalPushListener?) {
            targetProvider.registerLocalPush(localPush, listener)
        }

        fun unregisterAllLocalPush() {
            targetProvider.unregisterAllLocalPush()
        }

        fun unregisterLocalPush(pushID: Int) {
            targetProvider.unregisterLocalPush(pushID)
        }

        fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
            targetProvider.unregisterLocalPushes(noticeIDs)
        }
    }

    /**
     * These empty defaults mean any call a provider does not override is silently dropped, and the
     * listener variant never calls its listener.
     */
    open fun registerLocalPush(jsonObj: JSONObject) {}
    open fun registerLocalPush(localPush: Push.LocalPush?, listener: Push.LocalPushListener?) {}
    open fun unregisterAllLocalPush() {}
    open fun unregisterLocalPush(noticeID: Int) {}
    open fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {}
}

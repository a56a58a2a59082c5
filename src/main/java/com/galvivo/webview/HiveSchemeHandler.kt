/*
 * Decides how a WebView handles a URI by trying, in order, the "hiveclient" actions, an "intent"
 * or "market" launch, and the overridable schemeEvent. handle() is final, so subclasses change
 * behavior only through schemeEvent.
 */
package com.galvivo.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.SchemeHandler

open class HiveSchemeHandler : SchemeHandler {

    final override fun handle(view: WebView, uri: Uri): Boolean {
        val scheme = Scheme(uri)
        val context = view.context
        val commonSchemeController = CommonSchemeHandler(scheme, context)

        // 1. Common Scheme Hiveclient로 시작 처리
        if (commonSchemeController.execute()) {
            Logger.d("[HiveSchemeHandler] common scheme handling")
            return true
        }

        // 2. Intent Start 처리
        if (uri.scheme == "intent" || uri.scheme == "market") {
            try {
                val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                // With component and selector cleared and BROWSABLE added, the intent resolves
                // only through matching intent filters.
                intent.component = null
                intent.selector = null
                view.context.startActivity(intent)
                return true
            } catch (e: Throwable) {
                // A parse or launch failure falls through to step 3.
                Logger.w("[HiveSchemeHandler] intent scheme failed : $e")
            }
        }

        // 3. Scheme 별 추가 이벤트 동작
        val schemeEvent = Scheme(uri)
        Logger.d("[HiveSchemeHandler] schemeEvent : $schemeEvent")
        val result = schemeEvent(view, schemeEvent)
        if (!result && view is HiveWebView) {
            // Passes true exactly when the full URI string is not whitelisted.
            view.blacklistDomain(!HiveWebView.isWhitelistDomain(uri.toString()))
        }
        return result
    }

    // 4. 사용자가 추가할 부분 (애플리케이션 or Framework에서 구현)
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        // Returning true claims the URI and skips the domain check.
        return false
    }
}

package com.galvivo.platformhelper

import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI

/**
 * Hands InAppBrowser's result to the listener of PlatformHelper.showInAppBrowser.
 */
internal class InAppBrowserResultForwarder(
    private val listener: PlatformHelper.InAppBrowserListener
) : InAppBrowser.InAppBrowserListener {
    override fun onInAppBrowser(result: ResultAPI) {
        listener.onInAppBrowser(result)
    }
}

/*
 * Sends WebView console messages to the debug log along with their line numbers; returning true
 * marks each message as handled.
 */
package com.galvivo.social

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import com.galvivo.logger.LoggerImpl

class SocialWebChromeClient : WebChromeClient() {
  override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
    super.onConsoleMessage(consoleMessage)
    LoggerImpl.d("SocialDialog consoleMessage message=${consoleMessage.message()} line=${consoleMessage.lineNumber()}")
    return true
  }
}

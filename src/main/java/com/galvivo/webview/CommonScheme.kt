package com.galvivo.webview

/**
 * The hosts of the common `hiveclient://` scheme that pages may open.
 */
interface CommonScheme {
    fun sendsms()
    fun sharesns()
    fun getpicture()
    fun gobrowser()
    fun inappbrowser()
}

package com.galvivo.platformhelper

/**
 * What PlatformHelper.share hands to the system chooser.
 *
 * @property shareType 1 shares [text], 2 shares the [media] (content URIs) with [text]
 * @property subject the chooser title and mail subject; blank gives "Share"
 */
class PlatformShare(
    var shareType: Int = 1,
    var subject: String = "",
    var text: String = "",
    var media: List<String> = emptyList(),
)

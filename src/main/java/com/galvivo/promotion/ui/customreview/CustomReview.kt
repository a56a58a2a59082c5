package com.galvivo.promotion.ui.customreview

/**
 * The contents of the custom review dialog; texts and urls the server left out are empty.
 */
class CustomReview(
    title: String?,
    msg: String?,
    portImage: String?,
    landImage: String?,
    /** Shows the image on the right in landscape and on tablets. */
    val imageAlignmentRight: Boolean,
    customButtonMsg: String?,
    customButtonUrl: String?,
    reviewButtonMsg: String?,
    reviewButtonUrl: String?
) {
    val title: String = title ?: ""
    val msg: String = msg ?: ""
    val portImage: String = portImage ?: ""
    val landImage: String = landImage ?: ""
    val customButtonMsg: String = customButtonMsg ?: ""
    val customButtonUrl: String = customButtonUrl ?: ""
    val reviewButtonMsg: String = reviewButtonMsg ?: ""
    val reviewButtonUrl: String = reviewButtonUrl ?: ""
}

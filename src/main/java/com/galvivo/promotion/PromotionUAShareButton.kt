package com.galvivo.promotion

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.galvivo.ui.Resource

/**
 * A share button of the invitation dialog: shows the icon of its SNS type
 * (drawable `promotion_ua_share_btn_<type>`, e.g. promotion_ua_share_btn_kakao).
 */
class PromotionUAShareButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var snsType = PromotionUAShareDialog.SnsType.DEFAULT

    fun getButtonSNSType(): PromotionUAShareDialog.SnsType = snsType

    fun setButtonSNSType(type: PromotionUAShareDialog.SnsType) {
        snsType = type
        val icon = Resource.getDrawableId(context, "promotion_ua_share_btn_${type.name.lowercase()}")
        if (icon != 0) setImageResource(icon) else setImageDrawable(null)
        contentDescription = type.name
    }
}

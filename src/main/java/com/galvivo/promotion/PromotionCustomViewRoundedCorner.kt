/*
 * Reads the corner radius from the layout attributes once, at construction, and installs an
 * outline provider that the view system asks for the rounded rectangle at the view's current size;
 * clipping to that outline is turned on only when the radius is positive.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * A ConstraintLayout whose content is clipped to rounded corners; the radius is the layout
 * attribute `round` (PromotionViewRoundedCorner).
 */
class PromotionCustomViewRoundedCorner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val round: Float

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.PromotionViewRoundedCorner, defStyleAttr, 0)
        round = a.getDimension(R.styleable.PromotionViewRoundedCorner_round, 0f)
        a.recycle()
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, round)
            }
        }
        // A missing attribute gives 0, which leaves clipping off and the layout square.
        clipToOutline = round > 0f
    }
}

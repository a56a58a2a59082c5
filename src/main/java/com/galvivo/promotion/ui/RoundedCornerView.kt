package com.galvivo.promotion.ui

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * A ConstraintLayout clipped to rounded corners whose radius follows the view's size: the corner
 * is given for a base size of the design, and scales with the width or the height.
 */
class RoundedCornerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        /** setScaledCornerSize's axis: scale with the width; any other value scales with the height. */
        const val SCALE_BY_WIDTH = 1
    }

    private var axis = SCALE_BY_WIDTH
    private var baseSize = 0f
    private var cornerSize = 0f

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius())
            }
        }
        clipToOutline = true
    }

    /**
     * @param axis SCALE_BY_WIDTH, or else the height
     * @param baseSize the width or height the corner size is meant for
     * @param cornerSize the corner radius at baseSize; at twice the size the radius doubles
     */
    fun setScaledCornerSize(axis: Int, baseSize: Float, cornerSize: Float) {
        this.axis = axis
        this.baseSize = baseSize
        this.cornerSize = cornerSize
        invalidateOutline()
    }

    private fun radius(): Float {
        if (baseSize <= 0f) return 0f
        val size = if (axis == SCALE_BY_WIDTH) width else height
        return size * cornerSize / baseSize
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        invalidateOutline()
    }
}

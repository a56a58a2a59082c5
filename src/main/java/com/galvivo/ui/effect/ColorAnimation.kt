package com.galvivo.ui.effect

import android.animation.ValueAnimator
import android.graphics.BlendModeColorFilter
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Fades a colour over a view and back: the image of an ImageView and the background of other views
 * get a colour filter in the given mode; a TextView without background changes its text colour.
 *
 * @param duringTime length of each fade in milliseconds
 */
class ColorAnimation(
    private val changeView: View,
    private val startColor: Int,
    private val endColor: Int,
    private val duringTime: Long,
    private val mode: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP
) {
    private var animator: ValueAnimator? = null

    /** From startColor to endColor (e.g. on press). */
    fun startChangeAnimation() = animate(startColor, endColor)

    /** Back from endColor to startColor (e.g. on release). */
    fun startReverseAnimation() = animate(endColor, startColor)

    private fun animate(from: Int, to: Int) {
        // A new fade starts from where the view is asked to begin, not from the cancelled one.
        animator?.cancel()
        animator = ValueAnimator.ofArgb(from, to).apply {
            duration = duringTime
            addUpdateListener { applyColor(it.animatedValue as Int) }
            start()
        }
    }

    private fun applyColor(color: Int) {
        if (changeView is TextView && changeView.background == null) {
            changeView.setTextColor(color)
            return
        }
        // A fully transparent colour clears the filter instead of drawing nothing over the view.
        val filter: ColorFilter? = when {
            color == 0 -> null
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> BlendModeColorFilter(color, mode.toBlendMode())
            else -> PorterDuffColorFilter(color, mode)
        }
        if (changeView is ImageView) {
            changeView.colorFilter = filter
        } else {
            changeView.background?.colorFilter = filter
            changeView.invalidate()
        }
    }
}

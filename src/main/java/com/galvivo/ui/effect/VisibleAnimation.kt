package com.galvivo.ui.effect

import android.animation.ValueAnimator
import android.view.View

/**
 * Fades the alpha of a view from fromAlpha to toAlpha and back.
 *
 * @param duringTime length of each fade in milliseconds
 */
class VisibleAnimation(
    private val changeView: View,
    private val fromAlpha: Float,
    private val toAlpha: Float,
    private val duringTime: Long
) {
    private var animator: ValueAnimator? = null

    /** From fromAlpha to toAlpha (e.g. on press). */
    fun startVisibleAnimation() = animate(fromAlpha, toAlpha)

    /** Back from toAlpha to fromAlpha (e.g. on release). */
    fun startInvisibleAnimation() = animate(toAlpha, fromAlpha)

    private fun animate(from: Float, to: Float) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(from, to).apply {
            duration = duringTime
            addUpdateListener { changeView.alpha = it.animatedValue as Float }
            start()
        }
    }
}

/*
 * Gives any View a pressed look and a delayed click through a touch listener, which replaces any
 * touch listener set on the view before. setTouchEffect drives a ColorAnimation between two
 * colors, and setVisibleEffect drives a VisibleAnimation between two alpha values. Both follow the
 * same path: ACTION_DOWN starts the forward animation, and ACTION_UP or ACTION_CANCEL starts the
 * reverse one. An ACTION_UP that lands inside the hit rectangle posts the click to the main looper
 * after delayMillis. When delayClick is positive, setDelayClickTimer disables the view for that
 * long just before the click runs.
 */
package com.galvivo.ui.effect

import android.graphics.BlendMode
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils

/**
 * @desc 뷰 터치 애니메이션 효과 적용 함수
 *
 * @param changeColor 터치 시 변경할 색상
 * @param originalColor 변경시 원래 색상 (default: 0 - 변경 전용 attach 옵션)
 * @param delayMillis 딜레이
 * @param onClickListener 클릭 리스터
 */
fun View.setTouchEffect(
    changeColor: Int = Color.argb(117, 0, 0, 0),
    originalColor: Int = 0,
    delayMillis: Long = 150L,
    customRect: Rect? = null,
    delayClick: Long = 0L,
    mode: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP,
    onClickListener: ((View?) -> Unit)? = null
) {
    var colorAnimation: ColorAnimation? = null

    this.apply {
        // colorAttach 여부에 따른 색상 계산
        val changeColorCalc: Int = if (originalColor != 0)
            // When an original color is set, the pressed color is the per-channel midpoint of the
            // two colors. For example, argb(117,0,0,0) over opaque white gives
            // argb(186,127,127,127), because 127.5 is truncated. An originalColor of 0 skips the
            // blend and uses changeColor as it is.
            ColorUtils.blendARGB(changeColor, originalColor, 0.5f)
        else
            changeColor

        // Built once per call and reused by every gesture. The same delayMillis sets both the
        // animation's duration and, below, the click delay.
        colorAnimation = ColorAnimation(
            changeView = this,
            startColor = originalColor,
            endColor = changeColorCalc,
            duringTime = delayMillis,
            mode = mode
        )

        this.setOnTouchListener { v, event ->
            val customRectTemp = customRect
            // Without customRect, the hit area is the view's bounds in its parent's coordinates,
            // recomputed on every event so layout moves are seen. A customRect must use those same
            // parent coordinates.
            val viewRect = if (customRectTemp != null) {
                customRectTemp
            } else {
                Rect(v.left, v.top, v.right, v.bottom)
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    colorAnimation?.startChangeAnimation()
                }

                MotionEvent.ACTION_UP -> {
                    colorAnimation?.startReverseAnimation()

                    // event.x and event.y are relative to the view, so adding left and top shifts
                    // the point into viewRect's parent coordinates. For example, a view at left
                    // 100 touched at x 20 is tested at x 120. Rect.contains counts the left and
                    // top edges but not the right and bottom ones.
                    val insideViewX = event.x.toInt() + v.left
                    val insideViewY = event.y.toInt() + v.top
                    val viewClick = viewRect.contains(insideViewX, insideViewY)

                    if (viewClick && onClickListener != null) {
                        // The click runs only after delayMillis, giving the reverse animation that
                        // long to play first.
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                if (delayClick > 0) {
                                    // Disables the view before the listener runs, so it stays
                                    // disabled for delayClick ms from the moment the click starts.
                                    this.setDelayClickTimer(delayClick)
                                }

                                onClickListener.invoke(this)
                            },
                            delayMillis
                        )
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    colorAnimation?.startReverseAnimation()
                }

                else -> {
                    // ACTION_MOVE and every other unlisted action are reported as not handled.
                    return@setOnTouchListener false
                }
            }

            // Consuming ACTION_DOWN is what lets the same gesture's UP or CANCEL reach this
            // listener.
            true
        }
    }
}

/**
 * @desc 뷰 터치 시 가시성 적용 함수
 *
 * @param fromAlpha 변경시 가시성 (0.0 (0.0~1.0))
 * @param toAlpha 변경 후 가시성 (1.0 (0.0~1.0))
 * @param delayMillis 딜레이
 * @param onClickListener 클릭 리스터
 */
fun View.setVisibleEffect(
    fromAlpha: Float = 0.0f,
    toAlpha: Float = 1.0f,
    delayMillis: Long = 150L,
    customRect: Rect? = null,
    delayClick: Long = 0L,
    onClickListener: ((View?) -> Unit)? = null
) {
    this.apply {
        // Same flow as setTouchEffect, but the press feedback is a VisibleAnimation built from the
        // two alpha values. Like the click delay, it is timed by delayMillis.
        val visibleAnimation: VisibleAnimation = VisibleAnimation(
            changeView = this,
            fromAlpha = fromAlpha,
            toAlpha = toAlpha,
            duringTime = delayMillis
        )

        this.setOnTouchListener { v, event ->
            // 애니메이션이 적용될 뷰의 위치
            val customRectTemp = customRect
            val viewRect = if (customRectTemp != null) {
                customRectTemp
            } else {
                // 버튼 외부 클릭 취소 처리를 위함
                Rect(v.left, v.top, v.right, v.bottom)
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    visibleAnimation.startVisibleAnimation()
                }
                MotionEvent.ACTION_UP -> {
                    visibleAnimation.startInvisibleAnimation()

                    val insideViewX = event.x.toInt() + v.left
                    val insideViewY = event.y.toInt() + v.top

                    // 터치 정보 == 애니메이션이 적용되는 뷰 영역
                    val viewClick = viewRect.contains(insideViewX, insideViewY)

                    if (viewClick && onClickListener != null) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                if (delayClick > 0) {
                                    this.setDelayClickTimer(delayClick)
                                }

                                onClickListener.invoke(this)
                            },
                            delayMillis
                        )
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    visibleAnimation.startInvisibleAnimation()
                }
                else -> {
                    return@setOnTouchListener false
                }
            }

            true
        }
    }
}

/**
 * @desc 뷰에 딜레이 타이머를 적용하는 함수
 *
 * @param delay 실행 시간
 */
internal fun View.setDelayClickTimer(delay: Long = 500) {
    // Disables the view now and re-enables it after delay ms, posted to the main looper.
    this.isEnabled = false

    Handler(Looper.getMainLooper()).postDelayed(
        {
            this.isEnabled = true
        },
        delay
    )
}

/**
 * @desc PorterDuff.Mode를 BlendMode로 변환하는 함수
 *
 * @return BlendMode
 */
internal fun PorterDuff.Mode.toBlendMode(): BlendMode {
    return when (this) {
        PorterDuff.Mode.CLEAR -> BlendMode.CLEAR
        PorterDuff.Mode.SRC -> BlendMode.SRC
        PorterDuff.Mode.DST -> BlendMode.DST
        PorterDuff.Mode.SRC_OVER -> BlendMode.SRC_OVER
        PorterDuff.Mode.DST_OVER -> BlendMode.DST_OVER
        PorterDuff.Mode.SRC_IN -> BlendMode.SRC_IN
        PorterDuff.Mode.DST_IN -> BlendMode.DST_IN
        PorterDuff.Mode.SRC_OUT -> BlendMode.SRC_OUT
        PorterDuff.Mode.DST_OUT -> BlendMode.DST_OUT
        PorterDuff.Mode.SRC_ATOP -> BlendMode.SRC_ATOP
        PorterDuff.Mode.DST_ATOP -> BlendMode.DST_ATOP
        PorterDuff.Mode.XOR -> BlendMode.XOR
        PorterDuff.Mode.DARKEN -> BlendMode.DARKEN
        PorterDuff.Mode.LIGHTEN -> BlendMode.LIGHTEN
        PorterDuff.Mode.MULTIPLY -> BlendMode.MULTIPLY
        PorterDuff.Mode.SCREEN -> BlendMode.SCREEN
        // PorterDuff ADD has no BlendMode of the same name, so it maps to PLUS.
        PorterDuff.Mode.ADD -> BlendMode.PLUS
        PorterDuff.Mode.OVERLAY -> BlendMode.OVERLAY
        else -> BlendMode.SRC_ATOP // 디폴트
    }
}

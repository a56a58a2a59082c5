/*
 * Image button that plays one animated vector drawable when pressed and another when released, and
 * reports clicks through its own OnClickedListener. Each constructor reads the two drawable ids
 * from XML, then installs a touch listener. isOnClicked records whether the pressed look is
 * showing, so an animation starts only when the state actually changes. Sliding out of the view
 * mid-gesture plays the off animation, and sliding back in replays the on animation. ACTION_UP
 * fires the click only if the button is still pressed and the finger is inside. On release, the
 * off animation plays only when setActionUpEventType chose USE_OFF_ANIMATION.
 */
package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.Logger
import com.galvivo.ui.R

/**
 * @desc On/Off 애니메이션이 적용된 클릭 가능한 버튼
 */
@Suppress("UNUSED")
class HiveAnimationButton : AppCompatImageView
{
    /**
     * 이벤트 종류 용 Enum
     */
    enum class ActionUpAnimationType
    {
        // NOT_USE_OFF_ANIMATION is the default and leaves the on animation showing after a
        // release. CANCEL and sliding out still play the off animation in both modes.
        NOT_USE_OFF_ANIMATION,
        USE_OFF_ANIMATION
    }

    // Assigned by every constructor before onCreateView, which reads it to load the attributes and
    // later the drawables.
    internal var context: Context

    // Animated vector drawable ids, where 0 means none and the matching animation is skipped with
    // a debug log. Changes made after construction take effect on the next transition.
    var onAnimationResourcesId: Int = 0
    var offAnimationResourcesId: Int = 0

    // True while the on animation is the last one started. The touch listener changes it only
    // together with starting an animation.
    private var isOnClicked: Boolean = false
    private var onClickedListener: OnClickedListener? = null
    private var actionUpEventType: ActionUpAnimationType = ActionUpAnimationType.NOT_USE_OFF_ANIMATION

    // Constructors
    constructor(context: Context) : super(context)
    {
        this.context = context
        onCreateView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
        this.context = context
        onCreateView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    {
        this.context = context
        onCreateView(attrs, defStyleAttr)
    }

    private fun onCreateView(attrs: AttributeSet?, defStyle: Int)
    {
        try
        {
            // Attributes missing from XML fall back to the default drawables. If reading throws,
            // any id not yet assigned stays 0 and its animation never plays.
            val a = context.obtainStyledAttributes(
                attrs,
                R.styleable.HiveAnimationButton,
                defStyle,
                0
            )

            // On/Off 애니메이션 리소스 ID
            onAnimationResourcesId = a.getResourceId(
                R.styleable.HiveAnimationButton_OnAnimation,
                R.drawable.hive_default_popup_btn_close_up_dark
            )

            offAnimationResourcesId = a.getResourceId(
                R.styleable.HiveAnimationButton_OffAnimation,
                R.drawable.hive_default_popup_btn_close_down_dark
            )

            a.recycle()
        }
        catch (e: Exception)
        {
            Logger.w("[HiveAnimationButton] onCreateView() \ne: ${e.message}")
        }

        this.setOnTouchListener { view, event ->
            when (event.action)
            {
                MotionEvent.ACTION_DOWN ->
                {
                    if (!isOnClicked)
                    {
                        isOnClicked = true
                        onAnimation()
                    }
                }

                MotionEvent.ACTION_MOVE ->
                {
                    // Leaving the bounds turns the pressed look off and re-entering turns it on,
                    // each only when the state changes.
                    if (isViewInside(view, event))
                    {
                        if (!isOnClicked)
                        {
                            isOnClicked = true
                            onAnimation()
                        }
                    }
                    else
                    {
                        if (isOnClicked)
                        {
                            isOnClicked = false
                            offAnimation()
                        }
                    }
                }

                MotionEvent.ACTION_UP ->
                {
                    if (isOnClicked)
                    {
                        // Cleared before the inside check, so a release after sliding out finds
                        // the flag already false and fires no click.
                        isOnClicked = false

                        if (actionUpEventType == ActionUpAnimationType.USE_OFF_ANIMATION)
                        {
                            offAnimation()
                        }

                        // Uses the release position, so a finger lifted exactly on the edge still
                        // counts as a click.
                        if (isViewInside(view, event))
                        {
                            onClickedListener?.onClick()
                        }
                    }
                }

                MotionEvent.ACTION_CANCEL ->
                {
                    if (isOnClicked)
                    {
                        isOnClicked = false
                        offAnimation()
                    }
                }

                else -> return@setOnTouchListener false
            }

            // Returning true keeps the gesture's later events coming to this listener. Unlisted
            // actions return false instead.
            true
        }
    }

    /**
     * @desc 버튼 클릭 이벤트 지정 함수
     *
     * @param listener 클릭 이벤트 객체
     */
    fun setOnClickedListener(listener: OnClickedListener)
    {
        this.onClickedListener = listener
    }

    /**
     * @desc 뷰 안의 터치인지 체크하는 함수
     *
     * @param v 터치 뷰
     * @param e 터치 이벤트
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean
    {
        // Uses view-local coordinates with every edge inclusive. With measuredWidth 48, x from 0
        // to 48 counts as inside, while -1 or 48.5 does not.
        return v != null &&
                (e.x >= 0 && e.y >= 0 && e.x <= v.measuredWidth && e.y <= v.measuredHeight)
    }

    /**
     * @desc On 애니메이션 적용하는 함수
     */
    private fun onAnimation()
    {
        if (onAnimationResourcesId == 0)
        {
            Logger.d("OnAnimation attribute is not set")
            return
        }

        // A new drawable is created for each transition, so every animation starts from its first
        // frame. Nothing is shown or started when create returns null.
        val animationDrawable = AnimatedVectorDrawableCompat.create(context, onAnimationResourcesId)

        if (animationDrawable != null)
        {
            this.setImageDrawable(animationDrawable)
            animationDrawable.start()
        }
    }

    /**
     * @desc Off 애니메이션 적용하는 함수
     */
    private fun offAnimation()
    {
        if (offAnimationResourcesId == 0)
        {
            Logger.d("OffAnimation attribute is not set")
            return
        }

        val animationDrawable = AnimatedVectorDrawableCompat.create(context, offAnimationResourcesId)

        if (animationDrawable != null)
        {
            this.setImageDrawable(animationDrawable)
            animationDrawable.start()
        }
    }

    /**
     * @desc 손을 뗄 때의 애니메이션 종류 지정 함수
     *
     * @param type 애니메이션 종류
     */
    fun setActionUpEventType(type: ActionUpAnimationType)
    {
        actionUpEventType = type
    }

    /**
     * @desc 버튼 클릭 이벤트 객체
     */
    interface OnClickedListener
    {
        fun onClick()
    }
}

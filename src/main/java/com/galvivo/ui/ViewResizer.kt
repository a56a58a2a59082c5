/*
 * Resizes the first child of the activity's content frame so its height follows the window's
 * visible display frame, which shrinks when an on-screen keyboard covers the window. start() sizes
 * it once, then registers a global layout listener that repeats the sizing on each layout pass.
 * stop() removes the listener and sets the root view's full height.
 */
package com.galvivo.ui

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.galvivo.core.Logger

class ViewResizer(activity: Activity) {

    private val mChildOfContent = activity.findViewById<FrameLayout>(android.R.id.content)?.getChildAt(0)
    /**
     * Holds the last height applied, so an unchanged reading returns early instead of calling
     * requestLayout again from its own layout pass.
     */
    private var visibleHeightPrevious = 0
    var observer: ViewTreeObserver? = mChildOfContent?.viewTreeObserver
    var listener: ViewTreeObserver.OnGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        resizeChildOfContent()
    }

    fun start() {
        resizeChildOfContent()
        // A stored observer can stop being alive, so a fresh one is fetched before the listener is
        // added or removed.
        if (observer?.isAlive != true)
            observer = mChildOfContent?.viewTreeObserver
        observer?.addOnGlobalLayoutListener(listener)
    }

    fun stop() {
        if (observer?.isAlive != true)
            observer = mChildOfContent?.viewTreeObserver
        observer?.removeOnGlobalLayoutListener(listener)
        val height = mChildOfContent?.rootView?.height
        val params = mChildOfContent?.layoutParams
        params?.height = height!!
        mChildOfContent?.requestLayout()
        visibleHeightPrevious = height ?: 0
    }

    private fun resizeChildOfContent() {
        runCatching {
            if (mChildOfContent == null) error("mChildOfContent is null")

            val rect = Rect()
            mChildOfContent.getWindowVisibleDisplayFrame(rect)

            val visibleHeightThen = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                rect.height()
            } else {
                rect.top + rect.height()
            }

            if (visibleHeightThen == visibleHeightPrevious) return@runCatching

            val rootViewHeight = mChildOfContent.rootView.height
            if (rootViewHeight == 0) return@runCatching

            // Example: root 2000 and visible 1200 give a difference of 800, above 2000/4 = 500, so
            // the height becomes 1200.
            val heightDifference = rootViewHeight - visibleHeightThen
            if (heightDifference > rootViewHeight / 4) { //// 소프트 키 패드가 올라왔을 때
                mChildOfContent.layoutParams.height = rootViewHeight - heightDifference
            } else { //// 소프트 키 패드가 내려 왔을 때
                mChildOfContent.layoutParams.height = visibleHeightThen
            }
            mChildOfContent.requestLayout()
            visibleHeightPrevious = visibleHeightThen
        }.exceptionOrNull()?.let {
            Logger.d("[ViewResizer] ${it.message}")
        }
    }
}

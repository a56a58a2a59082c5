/*
 * Displays a custom review prompt inside a HiveUiActivity, which this object drives through
 * lifecycle callbacks. show stores the listener and launches the activity. onCreate then fills in
 * the title, body, two buttons, close icon and an orientation-dependent image from CustomReview.
 * The negative, positive and close controls each report their own listener callback and finish the
 * activity, and Back reports onDismiss. onDestroy reports onDismiss when the activity goes away
 * without finish or recreation. A configuration change recreates the activity, and onDialogShow is
 * skipped on those recreations so it fires only once.
 */
package com.galvivo.promotion.ui.customreview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat
import com.bumptech.glide.Glide
import com.galvivo.core.Logger
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.R
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveTextView
import kotlin.math.roundToInt

internal class PromotionCustomReview(
    private val parentActivity: Activity,
    private val customReview: CustomReview
) : OnActivityLifecycle() {
    private var listener: PromotionCustomReviewListener? = null
    private var isShowing = false
    fun isShowing(): Boolean {
        return isShowing
    }
    fun show(listener: PromotionCustomReviewListener) {
        Logger.d(TAG, "[PromotionCustomReview] show")
        // The listener is replaced even when the prompt is already showing, so later callbacks go
        // to the most recent caller.
        this.listener = listener

        if (isShowing) {
            Logger.d(TAG, "[PromotionCustomReview] isShowing")
            return
        }

        val intent = Intent().apply {
            putExtra("hive_ui_activity_child_style", "Promotion")
        }

        // Passing this as the lifecycle handler routes the launched activity's callbacks to the
        // overrides below.
        HiveUiActivity.launch(parentActivity, intent, this)
    }

    private val TAG = "PromotionCustomReview"
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate()")
        // The flag is set here, once the activity is actually created, rather than in show.
        isShowing = true
        activity.setContentView(R.layout.hive_promotion_custom_review)

        // set title
        val titleTextView : HiveTextView? = activity.findViewById(R.id.titleTextView)
        titleTextView?.run {
            text = customReview.title
        }

        // set message
        val bodyTextView : HiveTextView? = activity.findViewById(R.id.bodyTextView)
        bodyTextView?.run {
            text = customReview.msg
        }

        // set button
        val leftButton : HiveTextView? = activity.findViewById(R.id.leftButton)
        leftButton?.run {
            runCatching {
                // Auto-size runs from 70% of the current size up to the current size, in steps of
                // 1 dp (unit 1). Example: 42 px at 480 dpi gives 14, so the range is 10 to 14. On
                // failure the text keeps a fixed size.
                val dPs = convertPxToDp(activity, this.textSize)
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, (dPs * 0.7).roundToInt(), dPs.roundToInt(), 1, 1)
            }.onFailure {
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }

            text = customReview.customButtonMsg

            setTouchEffect {
                listener?.onNegativeButtonClicked()
                activity.finish()
            }
        }

        val rightButton : HiveTextView? = activity.findViewById(R.id.rightButton)
        rightButton?.run {
            runCatching {
                val dPs = convertPxToDp(activity, this.textSize)
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, (dPs * 0.7).roundToInt(), dPs.roundToInt(), 1, 1)
            }.onFailure {
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }

            text = customReview.reviewButtonMsg

            // With a blank URL, nothing is opened, but the positive callback is still reported and
            // the activity still finishes.
            setTouchEffect {
                if(customReview.reviewButtonUrl.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(customReview.reviewButtonUrl))
                    // The URL is opened in a new task, separate from this activity's task.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    // A failed launch is only logged. The positive callback and finish below still
                    // run.
                    activity.startActivityCatching(intent) { e ->
                        Logger.w("[PromotionCustomReview] onCreate()\ne: " + e.message)
                    }
                }
                listener?.onPositiveButtonClicked()
                activity.finish()
            }
        }

        // set close button
        val closeImageView : AppCompatImageView? = activity.findViewById(R.id.close_imageView)
        closeImageView?.run {
            setOnClickListener {
                listener?.onDismiss()
                activity.finish()
            }
        }

        // set image
        val useRightAlignment = customReview.imageAlignmentRight
        val isTabletMode = Util.isTable(activity)
        // Landscape is checked only for non-tablet devices. Tablets take the landscape path in
        // either orientation.
        val isLandscapeNoneTabletModeWindow = !isTabletMode && Util.isLandscape(activity)

        val imageView : AppCompatImageView? = activity.findViewById(R.id.imageView)
        imageView?.run {
            // The landscape image is used on tablets and on phones in landscape. The portrait
            // image is used only for a phone in portrait.
            val targetImageUrl = if (isLandscapeNoneTabletModeWindow || isTabletMode) {
                customReview.landImage
            } else {
                customReview.portImage
            }

            // A blank URL leaves the image view empty and logs a warning.
            if (targetImageUrl.isNotBlank()) {
                Glide.with(activity).load(targetImageUrl).into(this)
            } else {
                Logger.w(TAG, "ImageUrl is Blank.")
            }
        }

        // In the landscape case only, RTL layout direction reverses the order of the
        // LinearLayout's children when right alignment is requested. A missing view or failed cast
        // is logged, and the default order is kept.
        if ((isLandscapeNoneTabletModeWindow || isTabletMode) && useRightAlignment) {
            try {
                val linearLayout : LinearLayout = activity.findViewById(R.id.linearLayout)
                linearLayout.layoutDirection = View.LAYOUT_DIRECTION_RTL
            } catch (e: Exception) {
                Logger.w(TAG, "onCreate() Exception : ${e.message}")
            }
        }

        // Recreation after a configuration change reruns onCreate, and this check keeps
        // onDialogShow from being reported again.
        if(!isRecreated())
            listener?.onDialogShow()
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d(TAG, "onConfigurationChanged()")
        // Recreating reruns onCreate, so the image and alignment are chosen again for the new
        // orientation.
        activity.recreate()
    }

    override fun onBackPressed(): Boolean {
        Logger.d(TAG, "onBackPressed()")
        // Back closes without a choice.
        listener?.onDismiss()
        return false
    }

    override fun onDestroy(activity: Activity) {
        Logger.d(TAG, "onDestroy()")
        // If the activity is destroyed without finish() or a recreate, onDismiss is still
        // reported so the caller is not left waiting. The buttons call finish(), so they are not
        // reported twice.
        if(!isCalledFinish() && !isRecreated()) {
            Logger.d(TAG, "unexpected onDestroy()")
            listener?.onDismiss()
        }
    }

    /**
     * One dp equals densityDpi / 160 px. Example: 36 px at 320 dpi gives 36 / 2 = 18 dp.
     */
    private fun convertPxToDp(context: Context, px: Float): Float {
        val densityDpi = context.resources.displayMetrics.densityDpi
        return px / (densityDpi.toFloat() / 160)
    }
}

/*
 * Shows a share dialog built from the invite message, link and identifier flag for as long as the
 * host activity lives. The dialog's dismiss listener reports a ResultAPI to the share listener and
 * then finishes the activity, so closing the dialog also ends the activity. On a configuration
 * change the old dialog is closed quietly and a new one with the same values and callback is
 * shown. onDestroy dismisses the current dialog unless isCalledFinish() is true.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle

class ShowUAShareActivityLifecycle(private val inviteMessage: String,
                                   private val inviteLink: String,
                                   private val isIdentifier: Boolean,
                                   private val listener: Promotion.PromotionShareListener): OnActivityLifecycle() {

    lateinit var promotionUAShareDialog: PromotionUAShareDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        promotionUAShareDialog = PromotionUAShareDialog(activity, inviteMessage, inviteLink, isIdentifier = isIdentifier).apply {
            val messageListener = listener

            setOnDismissListener { dialog ->
                messageListener.onPromotionShare(ResultAPI())
                // Finishing here leads to onDestroy for this activity.
                activity.finish()
            }
        }

        promotionUAShareDialog.show()
    }

    /**
     * 단말의 환경설정이 변경될때 호출되는 callback.
     * 기존 다이얼로그를 닫고 새 다이얼로그를 다시 생성하여 표시한다.
     *
     * @param activity  단말이 구성이 변경된 Activity 객체
     * @param newConfig 단말의 변경된 환경설정
     */
    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)

        // The listener must be removed first, or the dismiss below would notify the share listener
        // and finish the activity in the middle of the rebuild.
        promotionUAShareDialog.setOnDismissListener(null)
        promotionUAShareDialog.dismiss()

        // The field is replaced, so the later dismiss in onDestroy targets this new dialog.
        promotionUAShareDialog = PromotionUAShareDialog(activity, inviteMessage, inviteLink, isIdentifier = isIdentifier).apply {
            val dialogListener = listener
            setOnDismissListener { dialog ->
                dialogListener.onPromotionShare(ResultAPI())
                activity.finish()
            }
        }

        promotionUAShareDialog.show()
    }

    override fun onDestroy(activity: Activity) {

        if(!isCalledFinish()) {
            // PromotionUAShareDialog 를 dismiss 한다.
            promotionUAShareDialog.dismiss()
        }

        super.onDestroy(activity)
    }
}

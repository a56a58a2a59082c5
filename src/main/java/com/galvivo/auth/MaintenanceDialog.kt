/*
 * Builds and shows a maintenance popup from a MaintenanceModel, which is kept in a
 * MaintenanceViewModel scoped to the host activity so a rebuild reads the same data. The
 * constructor fetches that ViewModel and calls setMaintenanceDialog, which sets the text, an
 * optional countdown and the buttons. Button callbacks only record an action and URL in the action
 * and url fields, and the cancel listener may raise that action. The dismiss listener then passes
 * those fields to executeButtonAction, which opens a link, finishes the app or notifies the
 * OnDismissListener. Callers create the object and then call show; onConfigurationChanged rebuilds
 * and shows the dialog again.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.dialog.HivePopupDialog

/**
 * The activity must be an AppCompatActivity because it is cast to one. Init catches and logs any
 * failure, and in that case the lateinit dialog stays unset.
 */
class MaintenanceDialog(activity: Activity, maintenanceModel: MaintenanceModel, listener: OnDismissListener) {

    /**
     * startDate and endDate are shown only when both are non-blank, and the customer button needs
     * both customerButton and customerLink to be non-blank.
     */
    class MaintenanceModel(
        val title: String,
        val message: String,
        val htmlMessage: String? = null,
        val button: String,
        val action: MaintenanceActionType,
        val url: String,
        val remainingTime: Int,
        val customerButton: String = "",
        val customerLink: String = "",
        val startDate: String = "",
        val endDate: String = "",
        val exButtons: List<MaintenanceExtraButton>? = null,
        val dialogType: MaintenanceDialogType = MaintenanceDialogType.UNDEFINED
    )

    /**
     * A null action counts as DONE when its button is tapped.
     */
    class MaintenanceExtraButton (
        var action: MaintenanceActionType?,
        var url: String,
        var button: String
    )

    /**
     * The integer value also ranks the actions for cancel handling: TIMEOVER 0 < OPEN_URL 1 < EXIT
     * 2 < DONE 3, with UNDEFINED -1 below all of them.
     */
    enum class MaintenanceActionType(val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        companion object {
            /**
             * Only codes 0 to 3 map to an action; any other code, including -1, returns null
             * rather than UNDEFINED.
             */
            fun findValue(value: Int): MaintenanceActionType? {
                return when (value) {
                    0 -> MaintenanceActionType.TIMEOVER
                    1 -> MaintenanceActionType.OPEN_URL
                    2 -> MaintenanceActionType.EXIT
                    3 -> MaintenanceActionType.DONE
                    else -> null
                }
            }
        }

        fun getStringValue() : String {
            return this.value.toString()
        }
    }

    enum class MaintenanceDialogType(val value: Int) {
        UNDEFINED(-1),
        DEFAULT(0),
        BLACKLIST(1);

        companion object {
            /**
             * Only 0 and 1 map to a type; any other code returns null rather than UNDEFINED.
             */
            fun findValue(value: Int): MaintenanceDialogType? {
                return when (value) {
                    0 -> MaintenanceDialogType.DEFAULT
                    1 -> MaintenanceDialogType.BLACKLIST
                    else -> null
                }
            }
        }

        fun getStringValue() : String {
            return this.value.toString()
        }
    }

    private lateinit var maintenanceDialog: AuthMaintenancePopupDialog
    private lateinit var maintenanceViewModel: MaintenanceViewModel

    private val listener: OnDismissListener
    /**
     * Holds the action that the dismiss listener will run. Button callbacks, the countdown
     * observer and cancel handling each overwrite it before dismissal.
     */
    private var action: MaintenanceActionType = MaintenanceActionType.DONE
    private var url: String? = null

    init {
        this.listener = listener
        try {
            // ViewModelProvider returns any MaintenanceViewModel already stored for this activity,
            // so that instance's model is used instead of the one passed here.
            val maintenanceViewModelFactry: MaintenanceViewModel.Factory = MaintenanceViewModel.Factory(maintenanceModel)
            maintenanceViewModel = ViewModelProvider(
                    activity as AppCompatActivity, maintenanceViewModelFactry).get(MaintenanceViewModel::class.java
            )
            setMaintenanceDialog(activity, listener)
        }catch (e : Throwable) {
            LoggerImpl.w("[MaintenanceDialog] init exception: ${e.message}")
        }
    }

    /**
     * Runs once the dialog is dismissed. When exit events are enabled and a listener exists, most
     * branches reset the AuthImpl and AuthV4Impl memory and report the action to the listener;
     * otherwise they call Android.finish. If those conditions fail, TIMEOVER does nothing here,
     * because the countdown observer has already handled finishing.
     */
    private fun executeButtonAction(activity: Activity, actionType:MaintenanceActionType, url: String?, listener:OnDismissListener?) {
        LoggerImpl.w("[MaintenanceDialog] executeButtonAction - actionType : " + actionType)
        when(actionType) {
            MaintenanceActionType.TIMEOVER -> {
                if(ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.TIMEOVER)
                }
            }
            // The URL is opened only when it is non-blank, and the exit or notify step below runs
            // either way.
            MaintenanceActionType.OPEN_URL -> {
                url?.let {
                    if ( !it.isNullOrBlank()) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                        activity.startActivityCatching(intent) {
                            it.printStackTrace()
                        }
                    }
                }

                if(ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.OPEN_URL)
                } else
                    Android.finish()
            }
            MaintenanceActionType.EXIT -> {
                if(ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.EXIT)
                } else
                    Android.finish()
            }
            // DONE never resets memory or finishes the app; it only forwards a plain onDismiss.
            MaintenanceActionType.DONE -> {
                listener?.let {
                    it.onDismiss(maintenanceDialog)
                }
            }
            else -> {
                // This branch covers UNDEFINED, which is reported to the listener as EXIT.
                if(ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.EXIT)
                } else
                    Android.finish()
            }
        }
    }

    private fun setMaintenanceDialog(activity: Activity, listener: OnDismissListener) {

        // Each build resets action and url to the model's defaults, so a choice recorded in a
        // dialog that was rebuilt is dropped.
        val maintenanceModel : MaintenanceModel = maintenanceViewModel.maintenanceModel
        action = maintenanceModel.action
        url = maintenanceModel.url

        val builder: AuthMaintenancePopupDialog.Builder = AuthMaintenancePopupDialog.Builder(activity)
        val buffer = StringBuffer()
        // With startDate "A", endDate "B" and message "M", the text becomes "A - B", a blank line,
        // then "M".
        if ( !maintenanceModel.startDate.isBlank() && !maintenanceModel.endDate.isBlank() ) {
            buffer.append(maintenanceModel.startDate).append(" - ").append(maintenanceModel.endDate)
                .append("\n\n").append(maintenanceModel.message)
        } else {
            buffer.append(maintenanceModel.message)
        }
        builder.setTitle(maintenanceModel.title)
        builder.setMessage(buffer.toString())

        maintenanceViewModel.remainingTime.value?.let {
            // The countdown runs only for a positive start value and never for the BLACKLIST type.
            // Because the check is remainingTime < 0, a value of 0 is still displayed; only a
            // negative value ends the dialog with TIMEOVER.
            if ( it > 0 && maintenanceModel.dialogType != MaintenanceDialogType.BLACKLIST ) {
                builder.setTimer(it)
                maintenanceViewModel.updateRemainingTime()
                maintenanceViewModel.remainingTime.observe(activity as AppCompatActivity) { remainingTime ->
                    if (remainingTime < 0) {
                        this.action = MaintenanceActionType.TIMEOVER
                        maintenanceDialog.dismiss()

                        // When exit events are enabled, the TIMEOVER dispatch in
                        // executeButtonAction notifies the listener instead of finishing.
                        if (!ConfigurationImpl.exitEventEnabled) Android.finish()
                    } else {
                        this.maintenanceDialog.setRemainingTime(remainingTime)
                    }
                }
            }
        }

        if ( maintenanceModel.dialogType == MaintenanceDialogType.BLACKLIST) {
            builder.setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST)
            // A non-blank htmlMessage is passed to a second setMessage call after the composed
            // text.
            maintenanceModel.htmlMessage?.let {
                if ( !it.isNullOrBlank() )  builder.setMessage(it)
            }
        }

        if (!maintenanceModel.customerButton.isNullOrBlank() && !maintenanceModel.customerLink.isNullOrBlank()) {
            // The sub button switches to OPEN_URL with the customer link. The main button's empty
            // callback keeps the model's own action and URL.
            builder.setSubButton(maintenanceModel.customerButton) {
                this.action = MaintenanceActionType.OPEN_URL
                this.url = maintenanceModel.customerLink
            }
            builder.setMainButton(maintenanceModel.button) {}
        } else if (!maintenanceModel.exButtons.isNullOrEmpty()) {
            // With one entry, it becomes a close button if its action is DONE, otherwise the main
            // button. With two, the first becomes a sub button (or close if DONE) and the second
            // the main button. With three, the second becomes a sub button and the third the main
            // button, and the first is set only when its action is DONE, as a close button.
            maintenanceModel.exButtons.let {
                if (it.isNotEmpty()) {
                    if ( it[0].action == MaintenanceActionType.DONE ) {
                        builder.setCloseButton(it[0].button) { _ ->
                            this.action = it[0].action ?: MaintenanceActionType.DONE
                            this.url = it[0].url
                        }
                    } else if ( it.size == 2 ) {
                        builder.setSubButton(it[0].button) { _ ->
                            this.action = it[0].action ?: MaintenanceActionType.DONE
                            this.url = it[0].url
                        }
                    } else if ( it.size == 1 ) {
                        builder.setMainButton(it[0].button) { _ ->
                            this.action = it[0].action ?: MaintenanceActionType.DONE
                            this.url = it[0].url
                        }
                    }
                }

                // With four or more entries, this else branch makes the second entry the main
                // button, and entries from the third on get no button.
                if ( it.size >= 2) {
                    if ( it.size == 3) {
                        builder.setSubButton(it[1].button) { _ ->
                            this.action = it[1].action ?: MaintenanceActionType.DONE
                            this.url = it[1].url
                        }
                    } else {
                        builder.setMainButton(it[1].button) { _ ->
                            this.action = it[1].action ?: MaintenanceActionType.DONE
                            this.url = it[1].url
                        }
                    }
                }

                if (it.size == 3) {
                    builder.setMainButton(it[2].button) { _ ->
                        this.action = it[2].action ?: MaintenanceActionType.DONE
                        this.url = it[2].url
                    }
                }
            }
        } else if ( maintenanceModel.action == MaintenanceActionType.DONE ) {
            builder.setCloseButton(maintenanceModel.button) {
            }
        } else {
            builder.setMainButton(maintenanceModel.button) {
            }
        }

        builder.setCancelListener {
            LoggerImpl.d("maintenanceDialog", "=== onCancel ===")
            // On cancel, escalate to the highest-valued action among EXIT and the extra buttons
            var cancelAction = MaintenanceActionType.EXIT
            // For example, with action OPEN_URL (1) and extra buttons [OPEN_URL, DONE],
            // cancelAction rises to DONE (3), so action becomes DONE. With no extra buttons,
            // cancelAction stays EXIT (2), and an action already set to DONE stays DONE.
            maintenanceModel.exButtons?.let {
                for ( button in it ) {
                    button.action?.let { buttonAction ->
                        if ( cancelAction.value < buttonAction.value) cancelAction = buttonAction
                    }
                }
            }

            if ( this.action.value < cancelAction.value) this.action = cancelAction
        }

        builder.setDissmissListener {
            LoggerImpl.d("maintenanceDialog","=== onDismiss ===")

            // The cancel listener only adjusts the action; this listener is the one that
            // dispatches it.
            executeButtonAction(activity, this.action, this.url, listener)
        }
        maintenanceDialog = builder.create()
    }

    fun dismiss() {
        // The check covers the case where init failed before the dialog was built.
        if ( this::maintenanceDialog.isInitialized ) {
            maintenanceDialog.dismiss()
        }
    }

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // The dismiss listener is cleared first, so closing the old dialog does not run
        // executeButtonAction. The rebuild reads the same ViewModel and its remaining time.
        maintenanceDialog.setOnDismissListener(null)
        maintenanceDialog.dismiss()
        setMaintenanceDialog(activity, listener)
        show()
    }

    fun show() {
        // Posting to the main looper lets callers on any thread call show, while the dialog itself
        // is shown on the main thread.
        Handler(Looper.getMainLooper()).post { maintenanceDialog.show() }
    }

    /**
     * onDismiss is called for DONE; onDismissWithButtonAction is called for the other actions, but
     * only when exit events are enabled.
     */
    interface OnDismissListener : DialogInterface.OnDismissListener {
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceActionType)
    }



}

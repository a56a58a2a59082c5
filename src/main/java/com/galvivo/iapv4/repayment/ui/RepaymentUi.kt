/*
 * Shows a repayment screen in an activity launched through HiveUiActivity, with this object passed
 * in as that activity's lifecycle callback. show stores the listener and launches the activity.
 * onCreate then binds the views, wires the touch handlers to the listener and calls refresh, which
 * fills the views from dataSource on the UI thread. isShowing and lunchActivity are set in
 * onCreate and cleared in onDestroy, so refresh does nothing outside that window. Every other
 * lifecycle callback is passed on to the optional activityLifecycle.
 */
package com.galvivo.iapv4.repayment.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.core.Logger
import com.galvivo.iapv4.repayment.R
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect

class RepaymentUi(
    private val parentActivity: Activity,
    private val dataSource: RepaymentSource,
    var activityLifecycle: OnActivityLifecycle? = null
) : OnActivityLifecycle() {

    private lateinit var rectangle1Title: TextView
    private lateinit var rectangle1Content: TextView
    private lateinit var rectangle2Title: TextView
    private lateinit var rectangle2Refresh: AppCompatImageView
    private lateinit var rectangle2RecyclerViewAdapter: RepaymentItemViewAdapter
    private lateinit var rectangle2CsCode: TextView
    private lateinit var rectangle2InquireButton: TextView
    private lateinit var rectangle2StartGameButton: TextView
    /**
     * The activity that hosts the screen. It is non-null only between onCreate and onDestroy, and
     * refresh uses it for runOnUiThread, resources and the theme.
     */
    var lunchActivity: Activity? = null
    private var listener: RepaymentListener? = null
    /**
     * Set only in onCreate, so it stays false between a show call and the hosted activity's
     * onCreate.
     */
    var isShowing = false
        private set

    fun show(repaymentListener: RepaymentListener) {
        Logger.d("[RepaymentUi] show")
        if (!isShowing) {
            // Stored before launch so that onCreate can hand it to the item adapter and the touch
            // handlers can reach it.
            listener = repaymentListener
            // The extra selects the "Repayment" child style, and this instance receives the
            // launched activity's lifecycle calls.
            HiveUiActivity.launch(
                parentActivity,
                Intent().putExtra("hive_ui_activity_child_style", "Repayment"),
                this
            )
        }
    }

    fun refresh() {
        Logger.d("[RepaymentUi] refresh")
        // Returns early before onCreate or after onDestroy, since reading the lateinit views
        // before onCreate assigns them would throw UninitializedPropertyAccessException.
        if (!isShowing) {
            Logger.d("[RepaymentUi] is not showing")
            return
        }
        lunchActivity?.run {
            // Posts the view updates to the UI thread, so refresh can be called from another
            // thread. On the UI thread the block runs at once.
            runOnUiThread {
                rectangle1Title.text = dataSource.guideTitle
                rectangle1Content.text = dataSource.guideContent
                rectangle2Title.text = resources.getString(R.string.hive_repayment_repayment_item)
                    .let { itemStr ->
                        val casesStr = resources.getString(R.string.hive_repayment_cases)
                        // Builds a progress label from localized strings. For example,
                        // completeCount 2 and fullCount 5 give the item string followed by " (2/5
                        // " plus the cases string and ")".
                        itemStr + " (" + dataSource.completeCount + "/" +
                                dataSource.fullCount + " " + casesStr + ")"
                    }
                // Rebinds every row, so the adapter reads the current dataSource contents.
                rectangle2RecyclerViewAdapter.notifyDataSetChanged()

                rectangle2CsCode.text = "CS Code : " + dataSource.csCode
                rectangle2InquireButton.text =
                    resources.getString(R.string.hive_repayment_customer_support)
                rectangle2StartGameButton.text =
                    resources.getString(R.string.hive_repayment_start_game)

                // The start button is enabled and restyled only when every case is complete. The
                // else branch changes only isEnabled.
                if (dataSource.isFullComplete) {
                    rectangle2StartGameButton.isEnabled = true
                    // Holds the run receiver activity as a Context for the ContextCompat calls
                    // below.
                    val context: Context = this
                    // resolveAttribute with resolveRefs true places the theme's referenced
                    // drawable ID in resourceId.
                    TypedValue().let { value ->
                        theme.resolveAttribute(
                            com.galvivo.ui.R.attr.hiveDefaultPopupMainButton,
                            value,
                            true
                        )
                        rectangle2StartGameButton.background =
                            ContextCompat.getDrawable(
                                context,
                                value.resourceId
                            )
                    }
                    // The same resolution for the white text color attribute, read through
                    // ContextCompat.getColor.
                    TypedValue().let { value ->
                        theme.resolveAttribute(
                            com.galvivo.ui.R.attr.commonWhite,
                            value,
                            true
                        )
                        rectangle2StartGameButton.setTextColor(
                            ContextCompat.getColor(
                                context,
                                value.resourceId
                            )
                        )
                    }
                } else {
                    rectangle2StartGameButton.isEnabled = false
                }
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        lunchActivity = activity
        isShowing = true

        // The layout must be inflated before any findViewById call below, or those lookups find
        // nothing.
        activity.setContentView(R.layout.hive_repayment)
        rectangle1Title = activity.findViewById(R.id.hive_repayment_rectangle_1_title)
        rectangle1Content = activity.findViewById(R.id.hive_repayment_rectangle_1_content)

        rectangle2Title = activity.findViewById(R.id.hive_repayment_rectangle_2_title)
        rectangle2Refresh = activity.findViewById(R.id.hive_repayment_rectangle_2_refresh)
        // The listener is read when the tap happens, so it is the value stored by the most recent
        // show.
        rectangle2Refresh.setTouchEffect {
            listener?.onRefresh()
        }
        val rectangle2RecyclerView =
            activity.findViewById<RecyclerView>(R.id.hive_repayment_rectangle_2_recycler_view)
        rectangle2RecyclerView.layoutManager = LinearLayoutManager(activity)
        // Unlike the touch handlers, the adapter receives the listener value current at this
        // moment.
        rectangle2RecyclerViewAdapter =
            RepaymentItemViewAdapter(activity, dataSource, listener)
        rectangle2RecyclerView.adapter = rectangle2RecyclerViewAdapter
        rectangle2CsCode = activity.findViewById(R.id.hive_repayment_rectangle_2_cs_code)
        rectangle2InquireButton =
            activity.findViewById(R.id.hive_repayment_rectangle_2_inquire_button)
        rectangle2InquireButton.setTouchEffect {
            listener?.onInquiry(dataSource.inquiryUrl)
        }

        rectangle2StartGameButton =
            activity.findViewById(R.id.hive_repayment_rectangle_2_start_game_button)
        // isFullComplete is checked again at tap time, so a tap starts the game only if the data
        // is complete at that moment. The activity is then finished after onStartGame.
        rectangle2StartGameButton.setTouchEffect {
            if (dataSource.isFullComplete) {
                listener?.onStartGame()
                activity.finish()
            }
        }
        // Runs after every lateinit view is assigned. isShowing is already true, so the early
        // return does not fire.
        refresh()
        // Forwarded only after this screen has finished its own setup.
        activityLifecycle?.onCreate(activity, savedInstanceState)
    }

    override fun onRestart(activity: Activity) {
        activityLifecycle?.onRestart(activity)
    }

    override fun onStart(activity: Activity) {
        activityLifecycle?.onStart(activity)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        activityLifecycle?.onNewIntent(activity, intent)
    }

    override fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
        activityLifecycle?.onRestoreInstanceState(activity, savedInstanceState, persistentState)
    }

    override fun onResume(activity: Activity) {
        activityLifecycle?.onResume(activity)
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        activityLifecycle?.onSaveInstanceState(activity, outState)
    }

    override fun onPause(activity: Activity) {
        activityLifecycle?.onPause(activity)
    }

    override fun onStop(activity: Activity) {
        activityLifecycle?.onStop(activity)
    }

    override fun onDestroy(activity: Activity) {
        // Uses the inherited isCalledFinish and isRecreated flags. listener.onDestroy is reported
        // only when neither flag is set.
        if (!isCalledFinish && !isRecreated) {
            listener?.onDestroy()
        }
        // Clearing these makes refresh return early and lets a later show launch the screen again.
        isShowing = false
        lunchActivity = null
        activityLifecycle?.onDestroy(activity)
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        activityLifecycle?.onWindowFocusChanged(activity, hasFocus)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // Rebuilds the activity on any configuration change, so onCreate inflates the layout again
        // with the new resources before the change is forwarded.
        activity.recreate()
        activityLifecycle?.onConfigurationChanged(activity, newConfig)
    }

    override fun onMultiWindowModeChanged(
        activity: Activity,
        isInMultiWindowMode: Boolean,
        newConfig: Configuration
    ) {
        activityLifecycle?.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig)
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        activityLifecycle?.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d("[RepaymentUi] onActivityResult")
        activityLifecycle?.onActivityResult(activity, requestCode, resultCode, data)
    }

    // Back press is consumed so the repayment screen cannot be dismissed with it
    override fun onBackPressed(): Boolean {
        return true
    }

}

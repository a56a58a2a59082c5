/*
 * Builds a full-screen share popup that offers one button for each messaging app found on the
 * device, plus copy-link and SMS entries, minus any types listed in Configuration. Three lazy
 * properties run in a chain: detection builds installSnsTypeList, configuration builds
 * unsupportedUAShareTypeList, and the two are merged into the ordered filtered queue. onCreate
 * runs init(), which drains that queue into inflated buttons and lays them out in up to three rows
 * according to tablet and orientation resources. A tap goes through onClick to an intent, the
 * Facebook module or the clipboard, then sends a SHARE analytics event carrying the type's numeric
 * identifier.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.galvivo.HiveActivity
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebook
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

import java.util.LinkedList
import java.util.PriorityQueue
import java.util.Queue

class PromotionUAShareDialog(
    private val activity: Activity,
    private val inviteMessage: String,
    private val inviteLink: String,
    private val isIdentifier: Boolean = true
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen),
    View.OnClickListener
{
    companion object {
        private const val REQUEST_CODE_SEND_TEXT = 1626
        private const val REQUEST_CODE_SEND_SMS = 1627
    }

    // Each entry pairs a launch package name, or a plain label for the non-app entries, with a
    // number. The number is appended to the link as the "st" query value and sent as the
    // "sns_type" analytics parameter.
    enum class SnsType(val value: Pair<String, Int>) {
        DEFAULT(Pair("DEFAULT", 10)),
        SMS(Pair("SMS", 13)),
        URL(Pair("URL", 14)),
        KAKAO(Pair("com.kakao.talk", 20)),
        LINE(Pair("jp.naver.line.android", 21)),
        WHATSAPP(Pair("com.whatsapp", 22)),
        FACEBOOK(Pair("com.facebook.katana", 23)),
        MESSENGER(Pair("com.facebook.orca", 24)),
        WECHAT(Pair("com.tencent.mm", 25)),
        X(Pair("com.twitter.android", 26)),
        TELEGRAM(Pair("org.telegram.messenger", 27));

        val `package`: String
            get() = this.value.first

        val identifier: Int
            get() = this.value.second

        companion object {
            /**
             * Matches on the package string, not the constant name. A string that matches no entry
             * yields URL.
             */
            fun getEnum(value: String): SnsType {
                for (snsType in values()) {
                    if (value == snsType.`package`) {
                        return snsType
                    }
                }

                return URL
            }
        }
    }

    // The queue orders entries by enum declaration order. An app counts as installed when the
    // package manager returns a launch intent for its package, and a lookup that throws just skips
    // that entry.
    private val installSnsTypeList: Queue<SnsType> by lazy {
        val installSnsTypeList = PriorityQueue<SnsType>()

        val imp: PackageManager = this.activity.packageManager

        for (value in SnsType.values()) {
            try {
                val intent: Intent? = imp.getLaunchIntentForPackage(value.`package`)

                if (intent != null) {
                    installSnsTypeList.add(value)
                }
            } catch (e: Exception) {
                continue
            }
        }

        // URL and SMS need no installed app, so they are always offered alongside the detected
        // apps.
        installSnsTypeList.add(SnsType.URL)
        installSnsTypeList.add(SnsType.SMS)

        return@lazy installSnsTypeList
    }

    // Configuration entries are matched against enum constant names such as "KAKAO", not package
    // names, through enumValueOf. Unknown names are logged and dropped, and a null configuration
    // gives an empty list.
    private val unsupportedUAShareTypeList: ArrayList<SnsType> by lazy {
        val unsupportedUAShareTypeList = ArrayList<SnsType>()

        Configuration.unsupportedUAShareType?.forEach { item ->
            try {
                unsupportedUAShareTypeList.add(enumValueOf(item))
            } catch (t: Throwable) {
                LoggerImpl.d("[PromotionUAShareDialog] Failed enumValueOf($item)\n${t.message}")
            }
        }

        return@lazy unsupportedUAShareTypeList
    }

    // LinkedList keeps the priority order of installSnsTypeList; iterating a PriorityQueue
    // directly is not guaranteed to be sorted, so the entries are sorted before they are copied.
    private val filteredInstallSnsTypeList: Queue<SnsType> by lazy {
        val filtered = LinkedList<SnsType>()
        installSnsTypeList.sorted().forEach { item ->
            if (!unsupportedUAShareTypeList.contains(item)) {
                filtered.offer(item)
            }
        }

        return@lazy filtered
    }

    // Points at the same object as filteredInstallSnsTypeList, so every remove() in init() also
    // empties that lazy queue.
    private var snsTypeQueue: Queue<SnsType>? = null

    init {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setCanceledOnTouchOutside(false)
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        var wlp: WindowManager.LayoutParams? = this.window?.attributes
        // Dims whatever lies behind the transparent window to 80 percent.
        wlp?.dimAmount = 0.8f

        this.window?.setAttributes(wlp)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // The button count must be read before the loop below, because the loop removes entries
        // from this very queue.
        snsTypeQueue = filteredInstallSnsTypeList

        val installSnsTypeCount = filteredInstallSnsTypeList.size

        // Chooses the row width: 4 buttons per row on tablets, 3 in phone portrait and 5 in phone
        // landscape.
        val addButtonsCountByTabletUI =
            this.activity.resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_tablet)
                                      val isPortraitMode =
                                          this.activity.resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_portrait)

        this.setContentView(Resource.getLayoutId(this.activity, "promotion_ua_dialog"))

        val body = this.findViewById<ConstraintLayout>(Resource.getViewId(this.activity, "promotion_ua_root"))

        this.findViewById<TextView>(Resource.getViewId(this.activity, "promotion_ua_share_textview_share")).text =
            Resource.getString("hive_promotion_share_title")
        this.findViewById<HiveAnimationButton>(Resource.getViewId(this.activity, "promotion_ua_share_btn_close_image")).setOnClickedListener(object:
            HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                this@PromotionUAShareDialog.dismiss()
            }
        })

        val row1 = this.findViewById<LinearLayout>(Resource.getViewId(
            this.activity,
            "promotion_ua_share_bottom_body_row1"
        ))
        // Rows are emptied first so that each button in the loop lands in a row that holds only
        // this pass's views.
        row1.removeAllViews()

        var row2: LinearLayout = this.findViewById(Resource.getViewId(
            this.activity,
            "promotion_ua_share_bottom_body_row2"
        ))
        row2.removeAllViews()

        var row3: LinearLayout = this.findViewById(Resource.getViewId(
            this.activity,
            "promotion_ua_share_bottom_body_row3"
        ))
        row3.removeAllViews()

        // Each pass takes the next type from the queue, so buttons follow enum order.
        for (index in 0 until installSnsTypeCount) {
            val buttonBody: FrameLayout =
                View.inflate(this.activity, R.layout.promotion_ua_dialog_btn, null) as FrameLayout

            val button = buttonBody.findViewById<PromotionUAShareButton>(Resource.getViewId(
                this.activity,
                "promotion_ua_share_button"
            ))
            val snsType = this.snsTypeQueue?.remove()
            if (snsType != null) {
                button.setButtonSNSType(snsType)
            }
            button.setTouchEffect {
                this.onClick(button)
            }

            val addButtonsCount: Int

            if (!addButtonsCountByTabletUI) {
                if (isPortraitMode) {
                    addButtonsCount = 3

                    // In phone portrait, 7 buttons split as indexes 0 to 2 in row 1, 3 to 5 in row
                    // 2 and 6 in row 3. Rows 2 and 3 become visible only once a button lands in
                    // them.
                    if (index >= 6) {
                        row3.addView(buttonBody)
                        row3.visibility = View.VISIBLE
                    } else if (index >= 3) {
                        row2.addView(buttonBody)
                        row2.visibility = View.VISIBLE
                    } else {
                        row1.addView(buttonBody)
                    }
                } else {
                    addButtonsCount = 5

                    if (index >= 5) {
                        row2.addView(buttonBody)
                        row2.visibility = View.VISIBLE
                    } else {
                        row1.addView(buttonBody)
                    }
                }
            } else {
                addButtonsCount = 4

                if (index >= 4) {
                    row2.addView(buttonBody)
                    row2.visibility = View.VISIBLE
                } else {
                    row1.addView(buttonBody)
                }
            }

            val buttonBodyParam = buttonBody.layoutParams as LinearLayout.LayoutParams

            // With three or more buttons, every index that is not a multiple of the row width gets
            // a left gap. For example, with width 5, index 5 starts row 2 and gets none, while
            // index 6 does. With one or two buttons, only the odd index is spaced.
            if (installSnsTypeCount >= 3) {
                if (index % addButtonsCount != 0) {
                    var addBtnLeftMargin = R.dimen.com_galvivo_sdk_ua_share_3btn_left_margin

                    // The comparison tests the resource ID itself. The pixel size is looked up
                    // only when that test passes.
                    if (addBtnLeftMargin > 0) {
                        buttonBodyParam.setMargins(
                            this.activity.resources.getDimensionPixelSize(addBtnLeftMargin),
                            0,
                            0,
                            0
                        )
                    }
                }
            } else {
                if (index % 2 != 0) {
                    var addBtnLeftMargin = R.dimen.com_galvivo_sdk_ua_share_2btn_left_margin

                    if (addBtnLeftMargin > 0) {
                        buttonBodyParam.setMargins(
                            this.activity.resources.getDimensionPixelSize(addBtnLeftMargin),
                            0,
                            0,
                            0
                        )
                    }
                }
            }
        }

        val bodyParam = body.layoutParams as ConstraintLayout.LayoutParams

        var addBtnTopMargin: Int = R.dimen.com_galvivo_sdk_ua_share_btn_area_top_margin

        // If the test fails, the variable keeps the raw resource ID rather than a pixel value.
        if (addBtnTopMargin > 0) {
            addBtnTopMargin =
                this.activity.resources.getDimensionPixelSize(addBtnTopMargin)
        }

        // The row offsets, from the area left margin and the button top margin, are applied only
        // when at least three buttons are shown.
        if (installSnsTypeCount >= 3) {
            var addAreaLeftMargin: Int = R.dimen.com_galvivo_sdk_ua_share_3btn_area_left_margin

            if (addAreaLeftMargin > 0) {
                addAreaLeftMargin =
                    this.activity.resources.getDimensionPixelSize(addAreaLeftMargin)

                setBottomBodyMargin(addBtnTopMargin, addAreaLeftMargin)
            }
        }

        // Phones with five or more buttons get the widest popup. Tablets, or phones with exactly
        // four buttons, get the four-button width. Fewer buttons keep the width set by the layout.
        if (installSnsTypeCount >= 5 && !addButtonsCountByTabletUI) {
            var addPopupWidth: Int = R.dimen.com_galvivo_sdk_ua_share_popup_5btn_width

            if (addPopupWidth > 0) {
                addPopupWidth =
                    this.activity.resources.getDimensionPixelSize(addPopupWidth)

                bodyParam.width = addPopupWidth
            }
        } else if (installSnsTypeCount >= 4) {
            var addPopupWidth: Int = R.dimen.com_galvivo_sdk_ua_share_popup_4btn_width

            if (addPopupWidth > 0) {
                addPopupWidth =
                    this.activity.resources.getDimensionPixelSize(addPopupWidth)

                bodyParam.width = addPopupWidth
            }
        }
    }

    // Looks up rows 1 to 3 by their numbered view names. Every row gets the same left margin, and
    // every row except the first gets the top margin, which spaces row 2 below row 1 and row 3
    // below row 2.
    private fun setBottomBodyMargin(targetTopMarginSize: Int, targetLeftMarginSize: Int) {
        for (loop in 1..3) {
            val target = this.findViewById<LinearLayout>(Resource.getViewId(
                this.activity,
                "promotion_ua_share_bottom_body_row$loop"
            ))
            val param = target.layoutParams as LinearLayout.LayoutParams

            param.setMargins(targetLeftMarginSize, if (loop == 1) 0 else targetTopMarginSize, 0, 0)
        }
    }

    override fun onClick(v: View) {
        // Only buttons built in init() are registered for clicks, so the view is expected to be a
        // PromotionUAShareButton.
        val button = v as PromotionUAShareButton

        when (button.getButtonSNSType()) {
            // Apps that accept a plain-text send intent share the same path, which targets their
            // own package.
            SnsType.KAKAO, SnsType.LINE, SnsType.WHATSAPP, SnsType.MESSENGER, SnsType.WECHAT, SnsType.X, SnsType.TELEGRAM -> {
                sendText(button.getButtonSNSType())
            }

            SnsType.FACEBOOK -> {
                shareFacebook()
            }

            SnsType.URL -> {
                copyClipBoard()
            }

            SnsType.SMS -> {
                sendSms()
            }

            SnsType.DEFAULT -> {
                //nothing
            }

            else -> {
                sendText(button.getButtonSNSType())
            }
        }

        // Every type except DEFAULT is reported with its identifier, for example 20 for KAKAO. The
        // event is sent right after the share action is started, whatever its outcome.
        if (button.getButtonSNSType() != SnsType.DEFAULT) {
            val params = mapOf<String, Any?>(
                Pair("sns_type", button.getButtonSNSType().value.second)
            )

            AnalyticsImpl.sendStandardEvent(AnalyticsProviderAdapter.StandardEventType.SHARE, params)
        }
    }

    private fun sendText(snsType: SnsType) {
        // A plain-text ACTION_SEND intent restricted to one package, so the chooser lists only
        // that app's share targets.
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, getInviteString(snsType))
        intent.type = "text/plain"

        val pkg = snsType.`package`
        if (pkg.isNotEmpty())
            intent.setPackage(pkg)

        val chooser = Intent.createChooser(intent, Resource.getString("hive_promotion_share_selectapp"))
        // The chooser is launched from HiveActivity.recentActivity rather than from the activity
        // given to the dialog.
        HiveActivity.recentActivity.startActivityForResultCatching(chooser, REQUEST_CODE_SEND_TEXT)
    }

    private fun shareFacebook() {
        // The Facebook provider is found by its class name in the module manager. If no such
        // module is registered, or it is not a ProviderFacebook, the tap does nothing beyond the
        // analytics event.
        val facebook = HiveModuleManager.getHiveModule(ProviderFacebook::class.java.name) as? ProviderFacebook
        if (facebook != null) {
            // Only the link is passed as the content URI, with the message sent as a separate
            // argument. With identifiers on, the link carries st=23.
            val content = Uri.parse(getInviteLink(SnsType.FACEBOOK))
            facebook.shareDialog(activity, content, inviteMessage)
        }
    }

    private fun copyClipBoard() {
        val clipBoard = this.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // The copied text is the same message-plus-link string as the other channels, tagged with
        // the URL identifier 14.
        val clip = ClipData.newPlainText("label", getInviteString(SnsType.URL))
        clipBoard.setPrimaryClip(clip)

        val message = Resource.getString("hive_promotion_share_clipboard")
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    private fun sendSms() {
        // ACTION_SENDTO with a bare "sms:" URI opens an SMS composer with no recipient filled in.
        // The text goes in the "sms_body" extra.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("sms:")
        intent.putExtra("sms_body", getInviteString(SnsType.SMS))

        HiveActivity.recentActivity.startActivityForResultCatching(intent, REQUEST_CODE_SEND_SMS)
    }

    private fun getInviteLink(snsType: SnsType): String {
        // When isIdentifier is false, every channel receives the link unchanged.
        return if (isIdentifier) getInviteLinkAppendIdentifier(snsType) else inviteLink
    }

    private fun getInviteLinkAppendIdentifier(snsType: SnsType): String {
        val uri = Uri.parse(inviteLink)
        val builder: Uri.Builder = uri.buildUpon()
        // appendQueryParameter encodes the value and adds it after any existing query. A link
        // without a query gains "?st=20" for KAKAO, and one that already has a query gains
        // "&st=20".
        builder.appendQueryParameter("st", snsType.identifier.toString())
        return builder.build().toString()
    }

    private fun getInviteString(snsType: SnsType): String {
        val builder = StringBuilder()

        // An empty message yields the link alone. Otherwise the message comes first, then a
        // newline, then the link, for example "Join me" followed by the link on the next line.
        if (inviteMessage.isEmpty()) {
            builder.append(getInviteLink(snsType))
        } else {
            builder.append(inviteMessage).append("\n")
            builder.append(getInviteLink(snsType))
        }

        return builder.toString()
    }
}

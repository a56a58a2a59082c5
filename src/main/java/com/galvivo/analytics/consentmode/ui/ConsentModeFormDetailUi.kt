/*
 * Shows the title and full text of one consent in a translucent, title-less Dialog over the given
 * activity. Each show call builds a new dialog, and the back button dismisses only that dialog.
 */
package com.galvivo.analytics.consentmode.ui

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import com.galvivo.analytics.consentmode.R
import com.galvivo.ui.view.HiveAnimationButton

/**
 * The full description of one consent, over the consent screen; the back button closes it.
 */
internal class ConsentModeFormDetailUi(
    private val activity: Activity,
    private val title: String,
    private val description: String,
) {
    fun show() {
        Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(R.layout.hive_consent_mode_form_detail)
            // The safe calls mean a layout missing one of these ids still shows the dialog, only
            // without that text or a working back button.
            findViewById<TextView>(R.id.hive_consent_mode_form_detail_title)?.text = title
            findViewById<TextView>(R.id.hive_consent_mode_form_detail_contents)?.text = description
            findViewById<HiveAnimationButton>(R.id.hive_consent_mode_button_back)
                ?.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                    override fun onClick() {
                        dismiss()
                    }
                })
        }.show()
    }
}

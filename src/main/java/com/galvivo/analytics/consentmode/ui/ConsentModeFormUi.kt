/*
 * A RecyclerView adapter that draws one row per ConsentForm of the consent mode held by
 * ConsentModeUi. It reads formList afresh for the item count and for every bind. Each row has a
 * data-usage toggle and a personalization toggle, and each toggle has a title and a detail button.
 * Taps go back to ConsentModeUi, which owns every change to consent state, while this adapter only
 * turns the current statuses into enabled, dimmed and checked images. Drawables are resolved from
 * theme attributes, so the host theme decides which images appear.
 */
package com.galvivo.analytics.consentmode.ui

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.Analytics
import com.galvivo.analytics.consentmode.R
import com.galvivo.analytics.consentmode.databinding.HiveConsentModeFormBinding
import com.galvivo.ui.effect.setTouchEffect

internal class ConsentModeFormUi(
    private val activity: Activity,
    private val consentModeUi: ConsentModeUi
) : RecyclerView.Adapter<ConsentModeFormUi.ConsentModeFormViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsentModeFormViewHolder {
        return ConsentModeFormViewHolder(HiveConsentModeFormBinding.inflate(activity.layoutInflater, parent, false))
    }

    override fun onBindViewHolder(holder: ConsentModeFormViewHolder, position: Int) {
        // position indexes formList directly, so this lookup and getItemCount must see the same
        // list.
        val form = consentModeUi.consentMode.formList[position]

        // The first row gets no top padding and each later row gets 10 pixels, since setPadding
        // takes raw pixels and not dp.
        if (position == 0) {
            holder.formBinding.hiveConsentModeFormRoot.setPadding(0, 0, 0, 0)
        } else {
            holder.formBinding.hiveConsentModeFormRoot.setPadding(0, 10, 0, 0)
        }

        // The main form hides its divider and its personalization section, while sub forms show
        // both.
        holder.formBinding.hiveConsentModeFormDivider.visibility = if (form.isMainForm) View.GONE else View.VISIBLE
        holder.formBinding.hiveConsentModeFormPersonalizationLayout.visibility = if (!form.isMainForm) View.VISIBLE else View.GONE

        holder.formBinding.hiveConsentModeFormDataUsageTitle.text = form.dataUsageTitle
        holder.formBinding.hiveConsentModeFormPersonalizationTitle.text = form.personalizationTitle

        // Sub forms are disabled while the main form has not granted data usage
        val status = consentModeUi.consentMode.formList.find { it.isMainForm }?.consentStatus
        // Worked cases. If there is no main form, status is null and every row binds as enabled.
        // If the main form denies data usage, the main row still takes this branch with data usage
        // enabled but unchecked, while each sub row falls to the else branch, fully unchecked and
        // dimmed. If the main form grants data usage, every row takes this branch.
        if (status == null || status.isGrantedDataUsage || form.isMainForm) {
            formDataUsage(holder.formBinding, true)
            // Personalization is enabled only after this row's own data usage is granted. Until
            // then it is drawn off, whatever isGrantedPersonalization holds.
            if (form.consentStatus.isGrantedDataUsage) {
                checkOn(holder.formBinding.hiveConsentModeFormDataUsageBtnCheck)
                formPersonalization(holder.formBinding, true)
                if (form.consentStatus.isGrantedPersonalization) {
                    checkOn(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
                } else {
                    checkOff(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
                }
            } else {
                checkOff(holder.formBinding.hiveConsentModeFormDataUsageBtnCheck)
                checkOff(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
                formPersonalization(holder.formBinding, false)
            }
        } else {
            checkOff(holder.formBinding.hiveConsentModeFormDataUsageBtnCheck)
            checkOff(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
            formDataUsage(holder.formBinding, false)
            formPersonalization(holder.formBinding, false)
        }

        // form is set last. The click handlers read it at tap time, so a recycled holder always
        // acts on the form it was most recently bound to.
        holder.form = form
    }

    override fun getItemCount(): Int {
        return consentModeUi.consentMode.formList.size
    }

    /**
     * It is inner so the listeners set up in init can reach consentModeUi.
     */
    internal inner class ConsentModeFormViewHolder(val formBinding: HiveConsentModeFormBinding) : RecyclerView.ViewHolder(formBinding.root) {
        /**
         * This stays null until the first bind, and the ?.let guards below ignore any tap made
         * before then.
         */
        var form: Analytics.ConsentMode.ConsentForm? = null

        init {
            // The check button and the title both go to the same handler, so tapping either one
            // toggles data usage.
            formBinding.hiveConsentModeFormDataUsageBtnCheck.setTouchEffect {
                form?.let { form ->
                    consentModeUi.onDataUsageCheck(form)
                }
            }

            formBinding.hiveConsentModeFormDataUsageTitle.setOnClickListener {
                form?.let { form ->
                    consentModeUi.onDataUsageCheck(form)
                }
            }

            // The detail button only asks ConsentModeUi for the detail view and leaves consent
            // unchanged.
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.setTouchEffect {
                form?.let { form ->
                    consentModeUi.onDataUsageDetail(form)
                }
            }

            // The personalization handlers are attached even when the section is disabled;
            // isEnabled on those views is what blocks the taps.
            formBinding.hiveConsentModeFormPersonalizationBtnCheck.setTouchEffect {
                form?.let { form ->
                    consentModeUi.onPersonalizationCheck(form)
                }
            }

            formBinding.hiveConsentModeFormPersonalizationTitle.setOnClickListener {
                form?.let { form ->
                    consentModeUi.onPersonalizationCheck(form)
                }
            }

            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.setTouchEffect {
                form?.let { form ->
                    consentModeUi.onPersonalizationDetail(form)
                }
            }
        }
    }

    /**
     * Enabling sets the data-usage views to enabled, alpha 1 and the normal detail icon. Disabling
     * sets them to disabled, alpha 0.6 and the disabled icon. The divider follows the alpha only
     * and is never disabled.
     */
    private fun formDataUsage(formBinding: HiveConsentModeFormBinding, enable: Boolean) {
        if (enable) {
            formBinding.hiveConsentModeFormDataUsageBtnCheck.isEnabled = true
            formBinding.hiveConsentModeFormDataUsageTitle.isEnabled = true
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.isEnabled = true

            formBinding.hiveConsentModeFormDataUsageBtnCheck.alpha = 1f
            formBinding.hiveConsentModeFormDataUsageTitle.alpha = 1f
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.alpha = 1f
            formBinding.hiveConsentModeFormDivider.alpha = 1f

            formBinding.hiveConsentModeFormDataUsageBtnMeatball.setImageDrawable(
                ContextCompat.getDrawable(
                    activity, TypedValue().apply {
                        // resolveAttribute with resolveRefs true follows the theme attribute to
                        // its final reference, and resourceId is that drawable's id.
                        activity.theme.resolveAttribute(
                            R.attr.hiveConsentModeButtonMeatball,
                            this,
                            true
                        )
                    }.resourceId
                )
            )
        } else {
            formBinding.hiveConsentModeFormDataUsageBtnCheck.isEnabled = false
            formBinding.hiveConsentModeFormDataUsageTitle.isEnabled = false
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.isEnabled = false

            formBinding.hiveConsentModeFormDataUsageBtnCheck.alpha = 0.6f
            formBinding.hiveConsentModeFormDataUsageTitle.alpha = 0.6f
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.alpha = 0.6f
            formBinding.hiveConsentModeFormDivider.alpha = 0.6f

            formBinding.hiveConsentModeFormDataUsageBtnMeatball.setImageDrawable(
                ContextCompat.getDrawable(
                    activity, TypedValue().apply {
                        activity.theme.resolveAttribute(
                            R.attr.hiveConsentModeButtonMeatballDisable,
                            this,
                            true
                        )
                    }.resourceId
                )
            )
        }
    }

    /**
     * This works the same way as formDataUsage for the personalization views, but has no divider
     * to dim.
     */
    private fun formPersonalization(formBinding: HiveConsentModeFormBinding, enable: Boolean) {
        if (enable) {
            formBinding.hiveConsentModeFormPersonalizationBtnCheck.isEnabled = true
            formBinding.hiveConsentModeFormPersonalizationTitle.isEnabled = true
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.isEnabled = true

            formBinding.hiveConsentModeFormPersonalizationBtnCheck.alpha = 1f
            formBinding.hiveConsentModeFormPersonalizationTitle.alpha = 1f
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.alpha = 1f

            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.setImageDrawable(
                ContextCompat.getDrawable(
                    activity, TypedValue().apply {
                        activity.theme.resolveAttribute(
                            R.attr.hiveConsentModeButtonMeatball,
                            this,
                            true
                        )
                    }.resourceId
                )
            )
        } else {
            formBinding.hiveConsentModeFormPersonalizationBtnCheck.isEnabled = false
            formBinding.hiveConsentModeFormPersonalizationTitle.isEnabled = false
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.isEnabled = false

            formBinding.hiveConsentModeFormPersonalizationBtnCheck.alpha = 0.6f
            formBinding.hiveConsentModeFormPersonalizationTitle.alpha = 0.6f
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.alpha = 0.6f

            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.setImageDrawable(
                ContextCompat.getDrawable(
                    activity, TypedValue().apply {
                        activity.theme.resolveAttribute(
                            R.attr.hiveConsentModeButtonMeatballDisable,
                            this,
                            true
                        )
                    }.resourceId
                )
            )
        }
    }

    /**
     * checkOn and checkOff change only the image. The checked state itself lives in
     * form.consentStatus and is redrawn on each bind.
     */
    private fun checkOn(view: AppCompatImageView) {
        view.setImageDrawable(
            ContextCompat.getDrawable(
                activity, TypedValue().apply {
                    activity.theme.resolveAttribute(
                        R.attr.hiveConsentModeButtonCheckOn,
                        this,
                        true
                    )
                }.resourceId
            )
        )
    }

    private fun checkOff(view: AppCompatImageView) {
        view.setImageDrawable(
            ContextCompat.getDrawable(
                activity, TypedValue().apply {
                    activity.theme.resolveAttribute(
                        R.attr.hiveConsentModeButtonCheckOff,
                        this,
                        true
                    )
                }.resourceId
            )
        )
    }
}

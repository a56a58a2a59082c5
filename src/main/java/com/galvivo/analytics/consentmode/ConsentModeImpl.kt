package com.galvivo.analytics.consentmode

import android.app.Activity
import android.content.Context
import com.galvivo.Analytics
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.consentmode.serviceflow.ConsentModeServiceFlow
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.analytics.ConsentMode
import com.galvivo.ui.Resource
import org.json.JSONArray

/**
 * The consent-mode module: shows the consent screen ([ConsentModeServiceFlow]) and keeps what the
 * user consented to, per provider, until it expires.
 */
internal object ConsentModeImpl : ConsentMode {
    private const val KEY_STATUS = "analytics.consent_mode_status"

    /** Days a consent given on the default screen stays valid. */
    private const val DEFAULT_RETENTION_DAYS = 365

    private var defaultPrivacyPolicyUrl = ""

    override fun setDefaultPrivacyPolicyUrl(url: String) {
        defaultPrivacyPolicyUrl = url
    }

    override fun showConsentMode(activity: Activity, consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) {
        show(activity, consentMode ?: defaultConsentMode(activity), false, listener)
    }

    /**
     * The screen is needed in a GDPR country when a form has no consent yet or its consent has
     * expired, unless [checkCmp] and a consent management platform (IAB TCF) already holds the
     * user's consent. Otherwise the stored consent is reported at once.
     */
    override fun showConsentModeIfRequire(
        activity: Activity,
        checkCmp: Boolean,
        consentMode: Analytics.ConsentMode?,
        listener: Analytics.ConsentModeListener
    ) {
        val mode = consentMode ?: defaultConsentMode(activity)
        val stored = loadStatuses()
        val required = Configuration.isGDPRCountry &&
            !(checkCmp && hasCmpConsent(activity)) &&
            mode.formList.any { form -> stored[form.providerName]?.isExpired ?: true }
        LoggerImpl.d("[ConsentMode] showConsentModeIfRequire required: $required")
        if (required) {
            show(activity, mode, true, listener)
        } else {
            listener.onConsentModeDismissed(ResultAPI(), mode.formList.mapNotNull { stored[it.providerName] })
        }
    }

    private fun show(activity: Activity, mode: Analytics.ConsentMode, isRequire: Boolean, listener: Analytics.ConsentModeListener) {
        ConsentModeServiceFlow(activity, mode).show(isRequire) { result, statusList ->
            if (result.isSuccess) saveStatuses(statusList)
            listener.onConsentModeDismissed(result, statusList)
        }
    }

    /**
     * The main form and one form per tracker the app has, with the texts of the string resources
     * `hive_consent_mode_text_<provider>_form_*` (a `_<company>` variant wins when it exists).
     */
    private fun defaultConsentMode(context: Context): Analytics.ConsentMode {
        val forms = mutableListOf(
            Analytics.ConsentMode.ConsentForm(
                providerName = Analytics.ConsentMode.MAIN_FORM,
                retentionPeriod = DEFAULT_RETENTION_DAYS,
                dataUsageTitle = text(context, "hive_consent_mode_text_main_form_title"),
                dataUsageDescription = text(context, "hive_consent_mode_text_main_form_desc"),
            )
        )
        AnalyticsProviderAdapter.AnalyticsProviderType.values()
            .filter { AnalyticsModule.getProvider(it) != null }
            .forEach { type ->
                val provider = if (type == AnalyticsProviderAdapter.AnalyticsProviderType.FIREBASE) "google" else type.value.lowercase()
                forms += Analytics.ConsentMode.ConsentForm(
                    providerName = provider,
                    retentionPeriod = DEFAULT_RETENTION_DAYS,
                    dataUsageTitle = text(context, "hive_consent_mode_text_${provider}_form_data_usage_title"),
                    dataUsageDescription = text(context, "hive_consent_mode_text_${provider}_form_data_usage_desc"),
                    personalizationTitle = text(context, "hive_consent_mode_text_${provider}_form_personalization_title"),
                    personalizationDescription = text(context, "hive_consent_mode_text_${provider}_form_personalization_desc"),
                )
            }
        return Analytics.ConsentMode(text(context, "hive_consent_mode_text_title"), forms, defaultPrivacyPolicyUrl)
    }

    private fun text(context: Context, name: String): String =
        Configuration.company.takeIf { it.isNotBlank() }?.let { Resource.getString(context, "${name}_${it.lowercase()}") }
            ?: Resource.getString(context, name).orEmpty()

    /** True when a consent management platform stored an IAB TCF consent string. */
    private fun hasCmpConsent(context: Context): Boolean =
        !context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
            .getString("IABTCF_TCString", null).isNullOrBlank()

    private fun loadStatuses(): Map<String, Analytics.ConsentMode.ConsentStatus> = runCatching {
        val array = JSONArray(Property.getValue(KEY_STATUS) ?: "[]")
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .map { Analytics.ConsentMode.ConsentStatus.fromJson(it) }
            .associateBy { it.providerName }
    }.getOrDefault(emptyMap())

    private fun saveStatuses(statusList: List<Analytics.ConsentMode.ConsentStatus>) {
        val merged = loadStatuses() + statusList.associateBy { it.providerName }
        Property.setValue(KEY_STATUS, JSONArray(merged.values.map { it.toJson() }).toString())
        Property.writeProperties()
    }
}

package com.galvivo.analytics.consentmode.ui.model

import com.galvivo.Analytics

/**
 * What the consent screen reports to its flow.
 */
interface OnConsentModeUiListener {
    fun onSubmit(consentMode: Analytics.ConsentMode)
    fun onPrivacyPolicy()
    fun onClose()
}

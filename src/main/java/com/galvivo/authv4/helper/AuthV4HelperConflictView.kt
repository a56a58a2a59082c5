/*
 * Builds the dialog shown when a sign-in conflicts with an existing account. It picks its buttons
 * and message by whether the user is a guest, and reports the user's answer to an
 * AuthV4HelperListener. The constructor inflates the binding, wires each button's touch handler to
 * dismiss, and fills the title with a localized provider name from providerTypeToString. The
 * buttons and onBackPressed all go through dismiss, whose flag lets only the first choice reach
 * the listener. The host displays the layout returned by getView.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.service.databinding.HiveAuthv4HelperConflictViewBinding
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

class AuthV4HelperConflictView(activity: Activity,
                               providerType: AuthV4.ProviderType,
                               isGuest: Boolean = false,
                               private val listener: AuthV4.Helper.AuthV4HelperListener) {
    private val binding = HiveAuthv4HelperConflictViewBinding.inflate(activity.layoutInflater)

    // private fields
    private var isDismiss = false

    init {
        // type conversion
        val pt = if (providerType == AuthV4.ProviderType.GOOGLE && Configuration.googleLegacySupport) AuthV4.ProviderType.GOOGLE_PLAY_GAMES else providerType

        // no sub button for guest
        val s: String
        // Guests get a single button that only declines with dismiss(false), so this path can
        // never produce the account-change result.
        if (isGuest == true) {
            binding.hiveHelperConflictDialogMainButton.apply {
                text = Resource.getString(activity, "hive_authv4helper_dialog_ok")
                setTouchEffect { dismiss(false) }
            }

            binding.hiveHelperConflictDialogSubButton.visibility = View.GONE
            // The provider name fills the string's format placeholder, and a missing resource
            // leaves the title empty.
            s = Resource.getString(activity, "hive_authv4helper_dialog_conflictmsg_guest")?.format(providerTypeToString(pt)) ?: ""
        } else {
            binding.hiveHelperConflictDialogMainButton.apply {
                text = Resource.getString(activity, "hive_authv4helper_dialog_ok")
                // In the non-guest dialog, OK accepts the change and leads to the
                // AuthV4PlayerChange result.
                setTouchEffect {  dismiss(true) }
            }
            binding.hiveHelperConflictDialogSubButton.apply {
                text = Resource.getString(activity, "hive_authv4helper_dialog_cancel")
                visibility = View.VISIBLE
                // Unlike the main button, Cancel gets an explicit translucent white touch
                // highlight with alpha 0x75.
                setTouchEffect(Color.argb(0x75, 0xff, 0xff, 0xff)) { dismiss(false) }
            }

            s = Resource.getString(activity, "hive_authv4helper_dialog_conflictmsg2")?.format(providerTypeToString(pt)) ?: ""
        }

        binding.hiveHelperConflictDialogTitle.text = s
    }

    // Reports the user's choice to the listener only once
    fun dismiss(isChangeAccount: Boolean) {
        if (isDismiss) {
            return
        }
        isDismiss = true

        // True sends ResultAPI(-15, AuthV4PlayerChange), and false sends a default ResultAPI().
        // Both pass null as the second argument.
        if (isChangeAccount) {
            val result = ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange)
            listener.onAuthV4Helper(result, null)
        } else {
            val result = ResultAPI()
            listener.onAuthV4Helper(result, null)
        }
    }

    fun getView(): ConstraintLayout {
        return binding.root
    }

    fun onBackPressed(): Boolean {
        // A back press counts as cancel, and the method always returns true.
        dismiss(false)
        return true
    }

    /**
     * Maps each listed provider to its localized display name. A missing resource or any unlisted
     * type yields an empty string, which leaves the name blank in the formatted message.
     */
    fun providerTypeToString(type: AuthV4.ProviderType): String {
        return when(type) {
            AuthV4.ProviderType.APPLE -> Resource.getString("hive_authv4impl_provider_type_apple") ?: ""
            AuthV4.ProviderType.FACEBOOK -> Resource.getString("hive_authv4impl_provider_type_facebook") ?: ""
            AuthV4.ProviderType.GOOGLE -> Resource.getString("hive_authv4impl_provider_type_google") ?: ""
            AuthV4.ProviderType.GOOGLE_PLAY_GAMES -> Resource.getString("hive_authv4impl_provider_type_googleplay") ?: ""
            AuthV4.ProviderType.HIVE -> Resource.getString("hive_authv4impl_provider_type_hive") ?: ""
            AuthV4.ProviderType.LINE -> Resource.getString("hive_authv4impl_provider_type_line") ?: ""
            AuthV4.ProviderType.QQ -> Resource.getString("hive_authv4impl_provider_type_qq") ?: ""
            AuthV4.ProviderType.VK -> Resource.getString("hive_authv4impl_provider_type_vk") ?: ""
            AuthV4.ProviderType.WECHAT -> Resource.getString("hive_authv4impl_provider_type_wechat") ?: ""
            AuthV4.ProviderType.WEVERSE -> Resource.getString("hive_authv4impl_provider_type_weverse") ?: ""
            AuthV4.ProviderType.SIGNIN_APPLE -> Resource.getString("hive_authv4impl_provider_type_signinwithapple") ?: ""
            AuthV4.ProviderType.HUAWEI -> Resource.getString("hive_authv4impl_provider_type_huawei") ?: ""
            AuthV4.ProviderType.STEAM -> Resource.getString("hive_authv4impl_provider_type_steam") ?: ""
            AuthV4.ProviderType.X -> Resource.getString("hive_authv4impl_provider_type_x") ?: ""
            AuthV4.ProviderType.TELEGRAM -> Resource.getString("hive_authv4impl_provider_type_telegram") ?: ""
            else -> ""
        }
    }
}

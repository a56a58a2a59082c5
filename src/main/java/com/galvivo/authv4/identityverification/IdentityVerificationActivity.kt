/*
 * Declares an empty activity that inherits everything from HiveUiNonClearActivity.
 */
package com.galvivo.authv4.identityverification

import com.galvivo.ui.HiveUiNonClearActivity

internal class IdentityVerificationActivity : HiveUiNonClearActivity() {
}

/*
 * A DialogInterface whose cancel and dismiss both do nothing.
 */
package com.galvivo.authv4

import android.content.DialogInterface

internal class NoOpDialogInterface : DialogInterface {
    override fun cancel() {}
    override fun dismiss() {}
}

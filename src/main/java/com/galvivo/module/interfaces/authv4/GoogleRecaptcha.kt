package com.galvivo.module.interfaces.authv4

import com.galvivo.module.HiveModule

interface GoogleRecaptcha : HiveModule {
    override fun getHiveModuleName(): String = GoogleRecaptcha::class.java.name

    /**
     * The listener receives a result code and the reCAPTCHA token, if any.
     */
    fun executeRecaptcha(listener: (Int, String?) -> Unit)
}

/*
 * Module contract registered and looked up under the HiveAuth class name; its login accepts a null
 * type and a null listener.
 */
package com.galvivo.module.interfaces

import com.galvivo.auth.AuthDataInterface
import com.galvivo.module.HiveModule

interface HiveAuth : HiveModule {
    override fun getHiveModuleName(): String = HiveAuth::class.java.name

    fun login(loginType: AuthDataInterface.LoginType?, listener: AuthDataInterface.AuthLoginListener?)
}

/*
 * Push module marker with no calls; named by this interface's class.
 */
package com.galvivo.module.interfaces.push

import com.galvivo.module.HiveModule

interface GoogleFcm : HiveModule {
    override fun getHiveModuleName(): String = GoogleFcm::class.java.name
}

/*
 * Push module marker with no calls; named by this interface's class.
 */
package com.galvivo.module.interfaces.push

import com.galvivo.module.HiveModule

interface AmazonAdm : HiveModule {
    override fun getHiveModuleName(): String = AmazonAdm::class.java.name
}

/*
 * Module contract that adds no calls of its own; it only fixes the lookup name to the HiveHercules
 * class name.
 */
package com.galvivo.module.interfaces

import com.galvivo.module.HiveModule

interface HiveHercules : HiveModule {
    override fun getHiveModuleName(): String = HiveHercules::class.java.name
}

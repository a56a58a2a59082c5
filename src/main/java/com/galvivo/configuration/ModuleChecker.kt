package com.galvivo.configuration

import com.galvivo.module.HiveModuleManager
import org.json.JSONObject

/**
 * Reports which SDK modules and libraries the game runs with.
 */
object ModuleChecker {
    /**
     * Puts the version info of every registered module (module or library name to version) into [json].
     */
    fun includeJsonDataHiveModuleVersionInfo(json: JSONObject) {
        HiveModuleManager.modules.forEach { module ->
            module.versionInfo.forEach { (name, version) -> json.put(name, version) }
        }
    }
}

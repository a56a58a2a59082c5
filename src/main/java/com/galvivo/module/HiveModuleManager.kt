package com.galvivo.module

import com.galvivo.logger.LoggerImpl

object HiveModuleManager {

    private val initialized = mutableMapOf<String, HiveModule>()

    /**
     * Registers the module under its name, unless a module with that name is
     * already registered, and returns the name.
     */
    fun discover(hiveModule: HiveModule): String {
        val moduleName = hiveModule.hiveModuleName
        // The first module registered under a name wins; later modules with the same name are
        // ignored, so registration cannot replace an existing entry.
        if (!initialized.containsKey(moduleName)) {
            initialized[moduleName] = hiveModule
        }
        return moduleName
    }

    /** The registered modules. */
    internal val modules: Collection<HiveModule>
        get() = initialized.values

    fun getHiveModule(hiveModuleName: String): HiveModule? {
        val module = initialized[hiveModuleName]
        if(null == module)
            LoggerImpl.d("$hiveModuleName Library not set.")
        return module
    }

    inline fun <reified T: HiveModule> getHiveModule(): T? {
        // The lookup key is the class name of T, so it only finds a module whose name equals that
        // class name; a mismatched type yields null rather than throwing.
        return getHiveModule(T::class.java.name) as? T
    }

    inline fun <reified T: GoogleSignInModule> getGoogleSignInModule(): T? {
        return getHiveModule(T::class.java.name) as? T
    }

}

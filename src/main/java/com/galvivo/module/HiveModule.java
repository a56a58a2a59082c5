package com.galvivo.module;

import java.util.HashMap;
import java.util.Map;

/**
 * A module that HiveModuleManager registers and looks up by name. Written in Java so that both
 * {@code hiveModuleName} and {@code getHiveModuleName()} work from Kotlin.
 */
public interface HiveModule {

    /**
     * The name the module is registered under. Each module interface returns its own fully
     * qualified class name, which is the key the lookups use; this fallback is the class name.
     */
    default String getHiveModuleName() {
        return getClass().getName();
    }

    /**
     * Versions of the module and the libraries it uses, keyed by ModuleCheckName entries.
     */
    default Map<String, String> getVersionInfo() {
        return new HashMap<>();
    }
}

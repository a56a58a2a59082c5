package com.galvivo

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import androidx.startup.Initializer
import org.robolectric.RuntimeEnvironment

/**
 * What Android does when the host game's process starts and Robolectric leaves out: runs the
 * Initializers that the manifest declares under androidx.startup's InitializationProvider, each
 * after its dependencies, once per process (each test class runs in a process of its own).
 */
object HostStart {
    private var started = false

    fun run() {
        if (started) return
        started = true
        val app = RuntimeEnvironment.getApplication()
        val provider = app.packageManager.getProviderInfo(ComponentName(app, InitializationProvider::class.java), PackageManager.GET_META_DATA)
        val done = mutableSetOf<Class<*>>()
        fun start(type: Class<*>) {
            if (!done.add(type)) return
            val initializer = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as Initializer<*>
            initializer.dependencies().forEach { start(it) }
            initializer.create(app)
        }
        provider.metaData.keySet().filter { provider.metaData.getString(it) == "androidx.startup" }.forEach { start(Class.forName(it)) }
    }
}

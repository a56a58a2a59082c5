/*
 * Keeps a notice-id-to-PushResource map in memory and mirrors it in a private app file with Java
 * serialization. The map is read once, lazily, through load. add and remove change the map and
 * then rewrite the whole file through save. load, add, remove and save all synchronize on this
 * object, so updates and writes do not interleave. putIntentExtra works separately, copying one
 * resource into Intent extras.
 */
package com.galvivo.push.local

import android.content.Context
import android.content.Intent
import com.galvivo.Configuration
import com.galvivo.logger.LoggerImpl
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.ConcurrentHashMap

object PushResourceHandler {
    private const val TAG = "PushResourceHandler"
    private const val PUSH_FILE_NAME = "PushResource.dat"

    // Loaded from the stored file on first access
    val map : ConcurrentHashMap<Int, PushResource> by lazy {
        load(Configuration.context.applicationContext)
    }

    @Synchronized
    private fun load(context: Context): ConcurrentHashMap<Int, PushResource> {
        // Starts empty, so a missing file, a read error or a failed cast gives an empty map
        // instead of an exception.
        var map = ConcurrentHashMap<Int, PushResource>()
        var ois : ObjectInputStream? = null
        try {
            ois = ObjectInputStream(BufferedInputStream(context.openFileInput(PUSH_FILE_NAME)))
            map = ois.readObject() as ConcurrentHashMap<Int, PushResource>
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[PushResourceHandler]load Exception: $e")
        } finally {
            try {ois?.close()} catch (e: Exception) {}
        }
        LoggerImpl.d(TAG, "[PushResourceHandler]load: $map")
        return map
    }

    @Synchronized
    fun add(context: Context, noticeId: Int, pushResource: PushResource): Unit {
        // An existing entry with the same id is replaced.
        map[noticeId] = pushResource
        save(context, map)
    }

    /**
     * Uses fixed key names that a receiver must read back, and returns the same Intent so calls
     * can chain.
     */
    fun putIntentExtra(intent: Intent, res: PushResource): Intent {
        intent.putExtra("noticeID", res.noticeID)
        intent.putExtra("title", res.title)
        intent.putExtra("msg", res.msg)
        intent.putExtra("groupId", res.groupId)
        intent.putExtra("bigmsg", res.bigmsg)
        intent.putExtra("ticker", res.ticker)
        intent.putExtra("type", res.type)
        intent.putExtra("icon", res.icon)
        intent.putExtra("sound", res.sound)
        intent.putExtra("active", res.active)
        intent.putExtra("broadcastAction", res.broadcastAction)
        intent.putExtra("buckettype", res.buckettype)
        intent.putExtra("bucketsize", res.bucketsize)
        intent.putExtra("bigpicture", res.bigpicture)
        intent.putExtra("icon_color", res.icon_color)
        intent.putExtra("packageName", res.packageName)
        return intent
    }

    @Synchronized
    fun remove(context: Context, noticeId: Int): Unit {
        // Removing an id that is not present leaves the map unchanged but still rewrites the file.
        map.remove(noticeId)
        save(context, map)
    }

    @Synchronized
    fun save(context: Context, map: ConcurrentHashMap<Int, PushResource>) {
        var oos : ObjectOutputStream? = null
        try {
            // MODE_PRIVATE replaces any earlier file contents. Errors are only logged, so the
            // in-memory map can hold changes that never reached disk.
            oos = ObjectOutputStream(BufferedOutputStream(context.openFileOutput(PUSH_FILE_NAME, Context.MODE_PRIVATE)))
            oos.writeObject(map)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[PushResourceHandler]save Exception: $e")
        } finally {
            try {oos?.close()} catch (e: Exception) {}
        }
        LoggerImpl.d(TAG, "[PushResourceHandler]save: $map")
    }
}

/*
 * Routes log messages to Android's Log and to registered listeners. The public level methods,
 * coreLog and protocolLog each build a tag and message. They print to Logcat when a debug system
 * property, remote logging, or the matching enable flag together with its LogFilter level allows
 * it. They then hand the message to sendLogEvent whatever the gates decided. Long messages are
 * split into chunks before printing, and listener delivery hops first to a lazily started
 * background thread, then to each listener's own Handler.
 */
package com.galvivo.core

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

object Logger {
    /**
     * Minimum levels: coreLog gates coreLog and protocolLog, while serviceLog gates the public v,
     * d, i, w and e methods.
     */
    class LogFilter {
        var coreLog = LogType.Verbose
        var serviceLog = LogType.Verbose
    }

    /**
     * Declaration order is the severity order the >= checks rely on; None sorts highest and prints
     * nothing in outputLog.
     */
    enum class LogType{
        Verbose,
        Debug,
        Info,
        Warning,
        Error,
        None
    }

    var logEnable = false
    var remoteLogEnable = false
    var coreLogEnable = false
    /**
     * Read once on first use, so later changes to the system property are not seen.
     */
    private val debugEnable: Boolean by lazy { isDebugApp() }
    val debugNetworkLog: Boolean by lazy { isDebugNetworkLog() }

    var logFilter = LogFilter()
        set(value) {
            // Printed directly, bypassing every enable flag and filter.
            printLog(
                LogType.Debug,
                "HiveCore",
                "[HiveCore] logFilter core: ${value.coreLog}, service: ${value.serviceLog}"
            )
            field = value
        }

    // EventListener

    interface OnLoggerListener {
        fun onLogEvent(type: LogType, tag: String?, message: String?)
    }

    /**
     * Each listener maps to the Handler its callbacks run on; adding the same listener again
     * replaces its Handler.
     */
    private val listenerMap = ConcurrentHashMap<OnLoggerListener, Handler>()

    fun addListener(listener: OnLoggerListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        listener?.let {
            listenerMap[it] = handler
        }
    }

    fun removeListener(listener: OnLoggerListener?) {
        listener?.let {
            listenerMap.remove(it)
        }
    }

    fun removeAllListener() {
        listenerMap.clear()
    }

    fun v(message: String?){
        v(null, message)
    }

    fun v(tag: String?, message: String?) {
        log( LogType.Verbose, tag, message)
    }

    fun d(message: String?){
        d(null, message)
    }

    fun d(tag: String?, message: String?) {
        log(LogType.Debug, tag, message)
    }

    fun i(message: String?){
        i(null, message)
    }

    fun i(tag: String?, message: String?) {
        log(LogType.Info, tag, message)
    }

    fun w(message: String?){
        w(null, message)
    }

    fun w(tag: String?, message: String?) {
        log(LogType.Warning, tag, message)
    }

    fun e(message: String?){
        e(null, message)
    }

    fun e(tag: String?, message: String?) {
        log( LogType.Error, tag, message)
    }

    private fun log(type: LogType = LogType.Debug, tag: String?, message: String? = "(null)") {
        // A null or blank tag becomes Hive, and a tag Net becomes Hive/Net.
        val tagHeader = if(tag.isNullOrBlank()) "Hive" else "Hive/$tag"
        val logMsg = message ?: "(null)"

        // With logEnable on and serviceLog Info, a Debug message is skipped and a Warning is
        // printed; listeners are notified either way.
        val isServiceLogEnabled = (logEnable || coreLogEnable) && (type >= logFilter.serviceLog)
        if (debugEnable || remoteLogEnable || isServiceLogEnabled) {
            printLog(type, tagHeader, logMsg)
        }
        sendLogEvent(type, tagHeader, logMsg)
    }

    internal fun coreLog(message: String, type: LogType = LogType.Debug) {
        val logTag = "HiveCore"
        val logMsg = "[HiveCore] $message"

        val isCoreLogEnabled = coreLogEnable && (type >= logFilter.coreLog)
        if (debugEnable || remoteLogEnable || isCoreLogEnabled) {
            printLog(type, logTag, logMsg)
        }
        // Listeners always receive core messages as Verbose, whatever type was passed.
        sendLogEvent(LogType.Verbose, logTag, logMsg)
    }

    fun protocolLog(message: String, type: LogType = LogType.Debug) {
        val logTag = "HiveProtocol"
        val logMsg = "[HiveProtocol] $message"

        val isCoreLogEnabled = coreLogEnable && (type >= logFilter.coreLog)
        if (debugEnable || remoteLogEnable || isCoreLogEnabled) {
            printLog(type, logTag, logMsg)
        }
        sendLogEvent(LogType.Verbose, logTag, logMsg)
    }

    // private

    private const val TAG = "Hive"
    /**
     * Compared with String.length, so this counts UTF-16 chars, not bytes.
     */
    private const val PRINT_MAX_BYTE = 1024 * 3

    private fun printLog(type: LogType, logTag: String?, message: String) {
        val str = message

        val length = str.length
        if (length > PRINT_MAX_BYTE) {
            // A 7000-char message prints as the slices 0-3072, 3072-6144 and 6144-7000.
            val range = 0 until length step PRINT_MAX_BYTE
            for (i in range) {
                val endIndex = if (i + PRINT_MAX_BYTE < length) i + PRINT_MAX_BYTE else length
                outputLog(type, logTag, str.slice(i until endIndex) )
            }
        } else {
            outputLog(type, logTag, str)
        }
    }

    private fun outputLog( type: LogType, logTag: String?, message: String){
        when(type){
            LogType.Verbose -> Log.v(logTag, message)
            LogType.Debug -> Log.d(logTag, message)
            LogType.Info -> Log.i(logTag, message)
            LogType.Warning -> Log.w(logTag, message)
            LogType.Error -> Log.e(logTag, message)
            else -> {}
        }
    }

    /**
     * Created and started only when the first event is sent while a listener is registered.
     */
    private val logThread: HandlerThread by lazy {
        HandlerThread("logWorkerThread").apply {
            isDaemon = true
            start()
        }
    }

    private fun sendLogEvent(type: LogType, tag: String?, message: String?) {
        if (listenerMap.isEmpty()) return
        Handler(logThread.looper).post {
            runCatching {
                listenerMap.entries.forEach {
                    // Each entry is wrapped on its own, so a failing post for one listener does
                    // not stop the others; exceptions thrown later by the listener on its Handler
                    // are not caught here.
                    it.runCatching {
                        it.value.post {
                            it.key.onLogEvent(type, tag, message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Enabled only when the debug.hive.app system property, read by reflection, equals the app
     * identifier; any failure yields false.
     */
    private fun isDebugApp(): Boolean {
        val result = runCatching {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", *arrayOf<Class<*>>(String::class.java, String::class.java))
            val value = get.invoke(c, "debug.hive.app", "")
            (Product.getAppIdentifier() == value).apply{
                if(this) Log.d(TAG, "debug.hive.app: ($value) enabled.")
            }
        }
        result.exceptionOrNull()?.let {
            Log.d(TAG, "debug.hive.app: failed : $it")
        }
        return result.getOrDefault(false)
    }

    private fun isDebugNetworkLog(): Boolean {
        val result = runCatching {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", *arrayOf<Class<*>>(String::class.java, String::class.java))
            val value = get.invoke(c, "debug.hive.networklog", "")
            // Matches true case-insensitively, so an empty or missing value gives false.
            val networkLog = true.toString().equals(value?.toString(),true)
            networkLog.apply{
                if(this) Log.d(TAG, "debug.hive.networklog enabled.")
            }
        }
        result.exceptionOrNull()?.let {
            Log.d(TAG, "debug.hive.networklog: failed : $it")
        }
        return result.getOrDefault(false)
    }
}

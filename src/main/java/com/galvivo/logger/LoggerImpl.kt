/*
 * Routes each log call through logBase, which fills in a default tag, appends the caller's source
 * location and sends the line to the core Logger, to RemoteLoggerV2, or to both, depending on the
 * output target. The short methods choose the level by their letter and the target by their
 * suffix: L means local only, R means remote only, and no suffix means both. The one-argument
 * overloads pass a null tag. The object keeps at most one listener adapter, and setLoggerListener
 * always removes the old one first. The API helpers build framed Trace messages that name the
 * calling method, found by stack depth.
 */
package com.galvivo.logger

import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.core.Logger
import com.galvivo.Logger as HiveLogger
import com.galvivo.Logger.LogType

object LoggerImpl {
    /**
     * The adapter registered with the core Logger, kept so that removeLoggerListener can
     * unregister it; null when none has been set.
     */
    private var onLoggerListener: Logger.OnLoggerListener? = null

    /**
     * 返回当前正在调用的方法名。
     * 这个方法用于在日志中自动包含调用日志的方法名。
     *
     * @param deep 堆栈层级偏移量，0表示当前方法，1表示调用当前方法的方法，以此类推。
     * @return 包含类名和方法名的字符串。
     */
    @JvmStatic
    fun getCallMethodName(deep: Int): String {
        // Frame 0 is this method itself, so deep=1 is its caller; fewer than deep+1 frames yields
        // the fallback text.
        val ste = Throwable().fillInStackTrace().stackTrace
        return if (ste.size < deep + 1) {
            "unknown.unknown()"
        } else {
            // Keeps only the text after the last '.', so class "com.galvivo.Foo" with method "bar"
            // gives "Foo.bar()"; with no dot, lastIndexOf returns -1 and the whole class name is
            // kept.
            ste[deep].className.substring(ste[deep].className.lastIndexOf('.') + 1) + "." + ste[deep].methodName + "()"
        }
    }

    /**
     * logBase compares these constants directly; value only mirrors the constant name.
     */
    enum class HiveLogOutputTargetType(val value: String) {
        LocalOnly("LocalOnly"),
        RemoteOnly("RemoteOnly"),
        Both("Both")
    }

    fun d(tag: String?, msg: String?) {
        logBase(LogType.Debug, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    fun dL(tag: String?, msg: String?) {
        logBase(LogType.Debug, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    fun dR(tag: String?, msg: String?) {
        logBase(LogType.Debug, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    fun e(tag: String?, msg: String?) {
        logBase(LogType.Error, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    fun eL(tag: String?, msg: String?) {
        logBase(LogType.Error, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    fun eR(tag: String?, msg: String?) {
        logBase(LogType.Error, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**
     * Searches from the innermost frame for the first one whose class is neither HiveLogger nor
     * LoggerImpl, so frames inside these logging classes are skipped; the result becomes "\r at
     * <frame>\n", or " [unknown]" when every frame belongs to them.
     */
    fun getCallSourceInfo(): String {
        return Throwable().fillInStackTrace().stackTrace.find {
            (it?.className != HiveLogger::class.java.name)
                    && (it?.className != LoggerImpl::class.java.name)
        }?.let { "\r at $it\n" } ?: " [unknown]"
    }

    /**
     * Converts the core filter into the HiveLogger form; setLogFilter does the reverse conversion.
     */
    fun getLogFilter(): HiveLogger.LogFilter {
        return HiveLogger.LogFilter.fromCoreLogFilter(Logger.logFilter)
    }

    fun i(tag: String?, msg: String?) {
        logBase(LogType.Info, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    fun iL(tag: String?, msg: String?) {
        logBase(LogType.Info, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    fun iR(tag: String?, msg: String?) {
        logBase(LogType.Info, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    fun logBase(
        type: LogType,
        tag: String?,
        message: String?,
        targetType: HiveLogOutputTargetType,
        isSdkLog: Boolean,
    ) {
        // Passes the enum name, so the string dispatch below depends on LogType names such as
        // "Debug" and "Error" matching its cases.
        logBase(type.name, tag, message, targetType, isSdkLog)
    }

    fun logBase(
        type: String,
        tag: String?,
        message: String?,
        targetType: HiveLogOutputTargetType,
        isSdkLog: Boolean,
    ) {
        // A null, empty or whitespace-only tag becomes "Hive", which is how the tagless overloads
        // end up tagged.
        val realTag = if (tag.isNullOrBlank()) {
            "Hive"
        } else {
            tag
        }

        // A null message is logged as "(null)"; the source location is appended once, so the local
        // and remote outputs carry identical text.
        val realMessage = (message ?: "(null)") + getCallSourceInfo()

        if ((targetType == HiveLogOutputTargetType.LocalOnly)
            || (targetType == HiveLogOutputTargetType.Both)
        ) {
            // A type outside this list writes nothing locally, yet the remote branch still sends
            // it as "V". "Trace" is logged at info level with a prefixed tag, for example "Auth"
            // becomes "T/Auth".
            when (type) {
                "Verbose" -> Logger.v(realTag, realMessage)
                "Debug" -> Logger.d(realTag, realMessage)
                "Info" -> Logger.i(realTag, realMessage)
                "Trace" -> Logger.i("T/$realTag", realMessage)
                "Warning" -> Logger.w(realTag, realMessage)
                "Error" -> Logger.e(realTag, realMessage)
            }
        }

        if ((targetType == HiveLogOutputTargetType.RemoteOnly)
            || (targetType == HiveLogOutputTargetType.Both)
        ) {
            // Every short method and API helper passes isSdkLog as true.
            RemoteLoggerV2.log(toRemoteLoggerType(type), realTag, realMessage, isSdkLog)
        }
    }

    /**
     * Maps level names to one-letter codes, for example "Warning" to "W"; any unrecognised name
     * falls back to "V".
     */
    private fun toRemoteLoggerType(logType: String): String {
        return when (logType) {
            "Verbose" -> "V"
            "Debug" -> "D"
            "Info" -> "I"
            "Trace" -> "T"
            "Warning" -> "W"
            "Error" -> "E"
            else -> "V"
        }
    }

    /**
     * setLoggerListener also calls this first, so at most one adapter created here is registered
     * at a time.
     */
    fun removeLoggerListener() {
        Logger.removeListener(onLoggerListener)
        onLoggerListener = null
    }

    fun setLogFilter(value: HiveLogger.LogFilter) {
        Logger.logFilter = value.toCoreLogFilter()
    }

    /**
     * Wraps the callback in an adapter that translates core LogType values to HiveLogger LogType
     * values. The earlier adapter is removed first, so repeated calls replace it rather than add
     * another.
     */
    fun setLoggerListener(listener: (type: LogType, tag: String?, message: String?) -> Unit) {
        removeLoggerListener()
        onLoggerListener = object : Logger.OnLoggerListener {
            override fun onLogEvent(type: Logger.LogType, tag: String?, message: String?) {
                when (type) {
                    Logger.LogType.Verbose -> listener(LogType.Verbose, tag, message)
                    Logger.LogType.Debug -> listener(LogType.Debug, tag, message)
                    Logger.LogType.Info -> listener(LogType.Info, tag, message)
                    Logger.LogType.Warning -> listener(LogType.Warning, tag, message)
                    Logger.LogType.Error -> listener(LogType.Error, tag, message)
                    // None has no HiveLogger counterpart, so such events never reach the callback.
                    Logger.LogType.None -> {

                    }
                }
            }
        }
        Logger.addListener(onLoggerListener)
    }

    fun v(tag: String?, msg: String?) {
        logBase(LogType.Verbose, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    fun vL(tag: String?, msg: String?) {
        logBase(LogType.Verbose, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    fun vR(tag: String?, msg: String?) {
        logBase(LogType.Verbose, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    fun w(tag: String?, msg: String?) {
        logBase(LogType.Warning, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    fun wL(tag: String?, msg: String?) {
        logBase(LogType.Warning, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    fun wR(tag: String?, msg: String?) {
        logBase(LogType.Warning, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**
     * Every one-argument overload forwards a null tag, which logBase replaces with "Hive".
     */
    fun d(msg: String?) {
        d(null, msg)
    }

    fun dL(msg: String?) {
        dL(null, msg)
    }

    fun dR(msg: String?) {
        dR(null, msg)
    }

    fun e(msg: String?) {
        e(null, msg)
    }

    fun eL(msg: String?) {
        eL(null, msg)
    }

    fun eR(msg: String?) {
        eR(null, msg)
    }

    fun i(msg: String?) {
        i(null, msg)
    }

    fun iL(msg: String?) {
        iL(null, msg)
    }

    fun iR(msg: String?) {
        iR(null, msg)
    }

    fun v(msg: String?) {
        v(null, msg)
    }

    fun vL(msg: String?) {
        vL(null, msg)
    }

    fun vR(msg: String?) {
        vR(null, msg)
    }

    fun w(msg: String?) {
        w(null, msg)
    }

    fun wL(msg: String?) {
        wL(null, msg)
    }

    fun wR(msg: String?) {
        wR(null, msg)
    }


    /**
     * 记录外部程序调用接口（API）的日志信息。
     *
     * @param params 要记录的日志消息。
     */
    fun apiCalledLog(tag: String?, params: String?): String {
        // Depth 2 skips getCallMethodName (frame 0) and apiCalledLog (frame 1), naming the method
        // that called apiCalledLog.
        val methodName = getCallMethodName(2)
        val method = String.format("=== %s ===", methodName)
        // For example, "Auth.signIn()" with params "id=1" gives "\n[API_CALL] === Auth.signIn()
        // ===\nid=1\n\n"; null params format as "null".
        val newMessage = "\n[API_CALL] %s\n%s\n\n".format(method, params)
        logBase("Trace", tag, newMessage, HiveLogOutputTargetType.Both, true)
        return methodName
    }

    /**
     * 记录外部程序调用接口（API），但回调获取的数据方式的结果日志信息。
     *
     * @param result 要记录的回调日志消息。
     */
    fun apiCallbackLog(tag: String?, apiName: String, result: String) {
        // The name comes in as an argument rather than from the stack; the value returned by
        // apiCalledLog or apiReturnLog has this form.
        val method = String.format("=== %s ===", apiName)
        val newMessage = "\n[API_CB] %s\n%s\n\n".format(method, result)
        logBase("Trace", tag, newMessage, HiveLogOutputTargetType.Both, true)
    }

    /**
     * 记录外部程序调用接口（API）的日志信息。
     *
     * @param result 要记录的结果日志消息。
     */
    fun apiReturnLog(tag: String?, result: String?): String {
        // Uses the same depth as apiCalledLog, so it names the method that called apiReturnLog,
        // and returns that name.
        val methodName = getCallMethodName(2)
        val method = String.format("=== %s ===", methodName)
        val newMessage = "\n[API_RET] %s\n%s\n\n".format(method, result)
        logBase("Trace", tag, newMessage, HiveLogOutputTargetType.Both, true)
        return methodName
    }
}

/*
 * Provides static logging entry points that forward to LoggerImpl, each writing to both output
 * targets, along with a public log filter and level enum that mirror the core logger's types.
 * One-argument overloads pass a null tag. Level methods go through the private log helper, while
 * apiCalledLog passes the "Trace" label instead of a LogType. Reading or assigning logFilter goes
 * straight to LoggerImpl, so nothing is stored in this object.
 */
package com.galvivo

import com.galvivo.logger.LoggerImpl

object Logger {

    /**
     * Reads the core logger's flag on every access instead of caching it.
     */
    @JvmStatic
    val isActivateLogging: Boolean
        get() = com.galvivo.core.Logger.logEnable

    @JvmStatic
    fun apiCalledLog(message: String) {
        apiCalledLog(null, message)
    }

    @JvmStatic
    fun apiCalledLog(tag: String?, message: String) {
        // Unlike the leveled methods, this passes the string "Trace" as the type argument; the
        // other arguments match those in log.
        LoggerImpl.logBase("Trace", tag, message, LoggerImpl.HiveLogOutputTargetType.Both, false)
    }

    @JvmStatic
    fun d(message: String) {
        d(null, message)
    }

    @JvmStatic
    fun d(tag: String? = null, message: String) {
        log(LogType.Debug, tag, message)
    }

    @JvmStatic
    fun e(message: String) {
        e(null, message)
    }

    @JvmStatic
    fun e(tag: String? = null, message: String) {
        log(LogType.Error, tag, message)
    }

    @JvmStatic
    fun i(message: String) {
        i(null, message)
    }

    @JvmStatic
    fun i(tag: String? = null, message: String) {
        log(LogType.Info, tag, message)
    }

    @JvmStatic
    fun v(message: String) {
        v(null, message)
    }

    @JvmStatic
    fun v(tag: String? = null, message: String) {
        log(LogType.Verbose, tag, message)
    }

    @JvmStatic
    fun w(message: String) {
        w(null, message)
    }

    @JvmStatic
    fun w(tag: String? = null, message: String) {
        log(LogType.Warning, tag, message)
    }

    /**
     * Hive log filter 정의
     */
    class LogFilter {
        /**
         * 허용 할 hive core log (기본값 : LogType.Verbose = 모든 log)
         */
        var coreLog: LogType

        /**
         * 허용 할 hive service log (기본값 : LogType.Verbose = 모든 log)
         */
        var serviceLog: LogType

        init {
            coreLog = LogType.Verbose
            serviceLog = LogType.Verbose
        }

        /**
         * Conversion goes through constant names, so both LogType enums must keep identical names.
         * A name missing on the other side makes valueOf throw IllegalArgumentException.
         */
        internal fun toCoreLogFilter(): com.galvivo.core.Logger.LogFilter {
            val coreLogFilter = com.galvivo.core.Logger.LogFilter()
            coreLogFilter.coreLog = com.galvivo.core.Logger.LogType.valueOf(coreLog.name)
            coreLogFilter.serviceLog = com.galvivo.core.Logger.LogType.valueOf(serviceLog.name)
            return coreLogFilter
        }

        companion object {
            /**
             * Applies the same name-based mapping in reverse, starting from a fresh LogFilter
             * whose Verbose defaults are then overwritten.
             */
            internal fun fromCoreLogFilter(coreLogFilter: com.galvivo.core.Logger.LogFilter): LogFilter {
                val logFilter = LogFilter()
                logFilter.coreLog = LogType.valueOf(coreLogFilter.coreLog.name)
                logFilter.serviceLog = LogType.valueOf(coreLogFilter.serviceLog.name)
                return logFilter
            }
        }
    }

    /**
     * Constant names are matched against the core logger's LogType by valueOf, so renaming one
     * breaks both filter conversions.
     */
    enum class LogType {
        Verbose,
        Debug,
        Info,
        Warning,
        Error,
        None
    }

    /**
     * Every caller passes an explicit type, so the Verbose default is never used.
     */
    private fun log(type: LogType = LogType.Verbose, tag: String?, message: String) {
        LoggerImpl.logBase(type, tag, message, LoggerImpl.HiveLogOutputTargetType.Both, false)
    }

    /**
     * The property has no backing field; each get and set goes to LoggerImpl.
     */
    @JvmStatic
    var logFilter: LogFilter
        get() = LoggerImpl.getLogFilter()
        set(value) {
            LoggerImpl.setLogFilter(value)
        }

}

/*
 * Keeps analytics log records as JSON objects in an in-memory deque, writes them out to files
 * under a folder in the app's files directory and reads them back. A sender takes a batch with
 * getLogTransaction, which pops up to maxLog records into a transaction registered under a unique
 * key. commit drops that key, and rollback pushes the records back to the front in their original
 * order. saveLogFile writes the whole deque as one JSON array, AES-encrypted if asked, and clears
 * it only on success; loadLogFile appends file contents in sorted-name order and deletes each file
 * it parsed.
 */
package com.galvivo.analytics

import android.text.format.Time
import android.util.Log
import com.galvivo.base.Crypto
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.ui.Resource
import java.io.File
import java.util.Deque
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONObject

class AnalyticsLogPersisterV2 (logPath: String) {

    /**
     * Paths are built as logPath + filename, so files land inside the directory created in init
     * only if logPath ends with a separator.
     */
    var logPath: String = logPath
    /**
     * Caps the number of files read per load, not the number of records.
     */
    private val LOG_MAX_COUNT = 1000
    var logDeque : Deque<JSONObject> = LinkedList()
    /**
     * Cycles 1 to 99 and then 0, so up to 100 names per millisecond differ.
     */
    @Volatile private var tickCounter = 0

    /**
     * Batches handed out and not yet committed, keyed by the name-style key.
     */
    internal var transactions: HashMap<String, Any> = HashMap()

    init {
        // Make sure the log directory exists.
        val dir = File(HiveCoreInitializer.initContext.filesDir, this.logPath)
        if (!dir.exists())
            dir.mkdirs()
    }

    /**
     * Holds records already removed from the deque; they come back only through rollback.
     */
    inner class HiveLogTransaction (private val mLogPersister: AnalyticsLogPersisterV2, internal var key: String){
        var logs: Deque<JSONObject> = LinkedList()

        /**
         * Only unregisters the transaction; its records stay out of the deque.
         */
        fun commit() {
            mLogPersister.removeTransaction(key)
        }

        fun rollback() {
            // Iterating back to front while pushing each to the front keeps their order in the
            // main deque.
            for (log in logs.descendingIterator()) {
                mLogPersister.pushFrontLogs(log)
            }
        }

        fun setLogDeque(argDeque: Deque<JSONObject>) {
            logs = argDeque
        }
    }

    /**
     * filePath is relative to filesDir; a missing file returns false without deleting.
     */
    @Synchronized fun deleteLogFile(filePath : String) : Boolean {
        val context = HiveCoreInitializer.initContext
        if (!Resource.isExistFile(context, filePath))
            return false
        // Delete the file.
        val file = File(context.filesDir, filePath)
        return file.delete()
    }

    /**
     * Name is the current epoch millis followed by the counter, e.g. millis X with counter 7 gives
     * "X7".
     */
    @Synchronized fun generateLogFileName(): String {
        val now = Time()
        now.setToNow()

        val tempStr = now.toMillis(false)
        ++tickCounter
        if (tickCounter > 99)
            tickCounter = 0

        return "" + tempStr + tickCounter
    }

    @Synchronized fun getLogCount(): Int {
        return logDeque.size
    }

    /**
     * Clamps to the queue size, e.g. maxLog 50 with 20 queued pops 20.
     */
    @Synchronized fun getLogTransaction(maxLog: Int): HiveLogTransaction {
        val uniqKey = generateLogFileName()
        val transaction = HiveLogTransaction(this, uniqKey)
        transactions[uniqKey] = transaction

        val tempDeque = LinkedList<JSONObject>()
        var logSize = maxLog
        if (logSize >= getLogCount())
            logSize = getLogCount()
        for (i in 0 until logSize) {
            val temp = popLogs()
            if (temp != null)
                tempDeque.add(temp)
        }
        transaction.setLogDeque(tempDeque)

        return transaction
    }

    fun getSavedLogFileList(filterCount: Int): Array<String> {
        val context = HiveCoreInitializer.initContext
        val dir = File(context.filesDir, logPath)
        if (!dir.exists())
            return arrayOf()

        // Names sort as strings, and the first filterCount are kept.
        val ret = dir.list() ?: return arrayOf()
        ret.sort()

        if (ret.size > filterCount)
            return ret.copyOfRange(0, filterCount)

        return ret
    }

    @Synchronized fun loadLogFile(isCrypt: Boolean) {
        Log.w("ANALYTICSLOG", " loadLogFile Called ")
        for (filename in getSavedLogFileList(LOG_MAX_COUNT)) {
            val filePath = logPath + filename

            val context = HiveCoreInitializer.initContext
            if (!Resource.isExistFile(context, filePath))
                // A missing or unreadable file ends the whole load, not just that file.
                break

            try {
                val file = File(context.filesDir, filePath)
                val fileContent = Resource.readFile(file) ?: break
                var ret = fileContent.toString(Charsets.UTF_8)
                // Decrypt if it is a crypt log.
                if (isCrypt) {
                    // The key is a hash of the file name, so a file must keep its name to be
                    // decrypted.
                    ret = Crypto.decryptAES(com.galvivo.core.Crypto.HashType.MD5,
                        Crypto.createHash(com.galvivo.core.Crypto.HashType.MD5, filename.toByteArray()), ret)
                }
                val loadLogs = JSONArray(ret)
                for (i in 0 until loadLogs.length()) {
                    val logJson = loadLogs.getJSONObject(i)
                    // Loaded records go behind those already in memory.
                    logDeque.add(logJson)
                }
                // Reached only after a full parse, so a file that fails to decrypt or parse stays
                // on disk.
                deleteLogFile(filePath)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    @Synchronized fun popLogs(): JSONObject? {
        return try {
            // pop on an empty LinkedList throws, which is returned as null.
            logDeque.pop()
        } catch (e: Exception) {
            null
        }
    }

    @Synchronized fun pushBackLogs(jsonLogData: JSONObject): Boolean {
        logDeque.addLast(jsonLogData)
        return true
    }

    @Synchronized fun pushFrontLogs(jsonLogData: JSONObject): Boolean {
        logDeque.addFirst(jsonLogData)
        return true
    }

    @Synchronized fun removeTransaction(transactionId: String) {
        transactions.remove(transactionId)
    }

    @Synchronized fun saveLogFile(isCrypt: Boolean): Boolean {
        val filename = generateLogFileName()
        val context = HiveCoreInitializer.initContext
        val filePath = logPath + filename
        var ret = false

        try {
            var arrayString = ""
            val jsonArray = JSONArray(logDeque)
            for (i in 0 until jsonArray.length())
                jsonArray.getJSONObject(i)
            arrayString = jsonArray.toString()
            // Encrypt if it is need to encrypt.
            if (isCrypt) {
                val hashType = com.galvivo.core.Crypto.HashType.MD5
                arrayString = Crypto.encryptAES(hashType,
                    Crypto.createHash(hashType, filename.toByteArray()), arrayString)
            }
            val file = File(context.filesDir, filePath)
            Resource.writeFile(file, arrayString)
            ret = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The deque is cleared only after the write returned without an exception, so records are
        // not dropped on failure.
        if (ret)
            logDeque.clear()

        return ret
    }
}

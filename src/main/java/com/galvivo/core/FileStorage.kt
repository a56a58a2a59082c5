/*
 * File helpers that report failure as null or false instead of throwing; write creates missing
 * parent folders first.
 */
package com.galvivo.core

import java.io.File

object FileStorage {
    fun isExistFile(file: File): Boolean = file.isFile

    fun read(file: File): ByteArray? = try { file.readBytes() } catch (e: Exception) { null }

    fun write(file: File, data: ByteArray): Boolean = try {
        file.parentFile?.mkdirs()
        file.writeBytes(data)
        true
    } catch (e: Exception) {
        Logger.coreLog("[FileStorage] write ${file.name} failed. $e", Logger.LogType.Warning)
        false
    }

    /**
     * A file that is already absent counts as deleted, so a second delete also returns true.
     */
    fun delete(file: File): Boolean = !file.exists() || file.delete()
}

package com.galvivo.ui

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.content.ContextCompat
import com.galvivo.core.Configuration
import com.galvivo.core.HiveContext
import com.galvivo.core.configuration.HiveTheme
import java.io.File

/**
 * Looks resources up by name in the host package, so that code of any module can reach the merged
 * resources without its own R class. A missing name gives id 0 (null for strings).
 */
object Resource {

    /**
     * Reads from HiveContext.resourceContext, which follows the game language.
     */
    @JvmStatic
    fun getString(name: String): String? = getString(HiveContext.resourceContext, name)

    @JvmStatic
    fun getString(context: Context, name: String): String? {
        val id = getId(context, name, "string")
        return if (id == 0) null else context.getString(id)
    }

    @JvmStatic
    fun getViewId(context: Context, name: String): Int = getId(context, name, "id")

    @JvmStatic
    fun getLayoutId(context: Context, name: String): Int = getId(context, name, "layout")

    @JvmStatic
    fun getDrawableId(context: Context, name: String): Int = getId(context, name, "drawable")

    /**
     * @return the colour value; a missing name throws Resources.NotFoundException
     */
    @JvmStatic
    fun getColor(context: Context, name: String): Int = ContextCompat.getColor(context, getId(context, name, "color"))

    /**
     * The Hive colour style of the current theme (Configuration.hiveTheme): HiveColorLight or
     * HiveColorDark, or its child "<style>_<child>" when one is asked for and exists.
     */
    @JvmStatic
    @JvmOverloads
    fun getHiveStyleId(context: Context, child: String? = null): Int {
        val style = if (Configuration.hiveTheme == HiveTheme.HiveDark) "HiveColorDark" else "HiveColorLight"
        if (!child.isNullOrEmpty()) {
            val childId = getId(context, "${style}_$child", "style")
            if (childId != 0) return childId
        }
        return getId(context, style, "style")
    }

    /**
     * @param path relative to the app's files directory
     */
    @JvmStatic
    fun isExistFile(context: Context, path: String): Boolean = File(context.filesDir, path).exists()

    /**
     * @return the content, or null when the file cannot be read
     */
    @JvmStatic
    fun readFile(file: File): ByteArray? = runCatching { file.readBytes() }.getOrNull()

    /**
     * Replaces the content with text (UTF-8), creating the missing parent directories.
     */
    @JvmStatic
    fun writeFile(file: File, text: String) {
        file.parentFile?.mkdirs()
        file.writeText(text)
    }

    @SuppressLint("DiscouragedApi")
    private fun getId(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)
}

/*
 * Launches the Google Play in-app review flow after checking that Google Play services are
 * available. It picks an implementation by probing which classes are on the classpath at runtime.
 * When the older `com.google.android.play.core.tasks.Task` class is present, every Play Core call
 * is made through reflection, with a dynamic proxy standing in for the completion listener.
 * Otherwise it calls the review API directly with the Play services `Task` type. Failures are
 * logged and swallowed, so callers get no result either way. It also reports this module's version
 * and, when a `review.properties` resource can be read, the bundled review library version.
 */
package com.galvivo.promotion.google.inappreview

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.HashMap
import java.util.Properties

class InAppReview : GoogleInAppReview {

    val TAG: String = "GoogleInAppReview"

    override fun getHiveModuleName(): String = super.getHiveModuleName()

    /**
     * Result of the classpath probe: direct API, reflective API, or no review library at all.
     */
    private enum class VERSION {
        LATEST,
        LEGACY,
        NONE
    }

    /**
     * Returns silently when Play services are missing. The chosen flow runs on the activity's UI
     * thread.
     */
    override fun launchReviewFlow(activity: Activity) {

        if (Android.isGooglePlayServicesAvailable(activity, false) == false) {
            LoggerImpl.i(TAG, "[review] GooglePlayServices is not available")
            return
        }

        val version = getIncludedLibraryVersion()
        LoggerImpl.i(TAG, "[review] getIncludedLibraryVersion() = ${version.name}")


        activity.runOnUiThread {
            when (version) {
                VERSION.LATEST -> reviewUsingLatestLibrary(activity)
                VERSION.LEGACY -> reviewUsingLegacyLibrary(activity)
                VERSION.NONE -> LoggerImpl.i("[review] in-app review library is not included.")
            }
        }
    }

    /**
     * First requests a `ReviewInfo`, and only on success launches the flow with it. A failed
     * request is logged and no flow is launched.
     */
    private fun reviewUsingLatestLibrary(activity: Activity) {
        try {
            val appReviewManager = ReviewManagerFactory.create(activity)
            val testTask: Task<ReviewInfo> = appReviewManager.requestReviewFlow()

            testTask.addOnCompleteListener { task ->
                LoggerImpl.d(TAG, "[reviewUsingLatestLibrary] isSuccessful : ${task.isSuccessful}")

                if (task.isSuccessful) {
                    appReviewManager.launchReviewFlow(activity, task.result)
                } else {
                    LoggerImpl.w(TAG, "[reviewUsingLatestLibrary] reviewInfo failed : $task")
                }
            }

        } catch (e:Exception) {
            LoggerImpl.w(TAG, "[reviewUsingLatestLibrary] exception: $e")
        }
    }

    /**
     * Mirrors the direct path through reflection: the factory's static `create` is invoked with a
     * null receiver, then `requestReviewFlow` returns a task to attach a listener to.
     */
    private fun reviewUsingLegacyLibrary(activity: Activity) {
        try {
            var appReviewManagerFactoryClass = Class.forName("com.google.android.play.core.review.ReviewManagerFactory")
            var createMethod = appReviewManagerFactoryClass.getDeclaredMethod("create", Context::class.java)

            var reviewManager = createMethod.invoke(null, activity)!!
            var requestReviewFlowMethod = reviewManager.javaClass.getDeclaredMethod("requestReviewFlow")

            var testTask = requestReviewFlowMethod.invoke(reviewManager)!!

            val onCompleteListenerClass =
                Class.forName("com.google.android.play.core.tasks.OnCompleteListener");
            // The proxy implements the legacy `OnCompleteListener`. Only `onComplete` does work,
            // and its first argument is the finished task.
            val proxy: Any =
                Proxy.newProxyInstance(this.javaClass.classLoader, arrayOf<Class<*>>(onCompleteListenerClass)) { _: Any?, method: Method, args: Array<Any> ->

                    if (method.name == "onComplete") {
                        val getIsSuccessfulMethod: Method = Class.forName("com.google.android.play.core.tasks.Task").getDeclaredMethod("isSuccessful")
                        val task = args[0]
                        // The boxed result is turned into a string and then parsed, so `true`
                        // gives true and anything else, including null, gives false.
                        val isSuccessful = getIsSuccessfulMethod.invoke(task)?.toString().toBoolean()
                        LoggerImpl.d(TAG, "[reviewUsingLegacyLibrary] isSuccessful : $isSuccessful")

                        if (isSuccessful) {
                            val getResultMethod: Method = Class.forName("com.google.android.play.core.tasks.Task").getDeclaredMethod("getResult")
                            val reviewInfo = getResultMethod.invoke(task)

                            // The method is looked up by its exact parameter types, Activity and
                            // the legacy `ReviewInfo` class, on the manager's runtime class.
                            var launchReviewFlowMethod = reviewManager.javaClass.getDeclaredMethod(
                                "launchReviewFlow",
                                Activity::class.java,
                                Class.forName("com.google.android.play.core.review.ReviewInfo")
                            )

                            launchReviewFlowMethod.invoke(reviewManager, activity, reviewInfo)
                        }
                    }
                    // Every proxied call returns null.
                    return@newProxyInstance null
                }

            val addOnCompleteListenerMethod = testTask.javaClass.getDeclaredMethod("addOnCompleteListener", onCompleteListenerClass)
            addOnCompleteListenerMethod.invoke(testTask, proxy)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[reviewUsingLegacyLibrary] exception: $e")
        }
    }

    /**
     * The factory class exists in both library generations, so the extra legacy `Task` class
     * decides between them. For example, factory plus legacy Task gives LEGACY, factory alone
     * gives LATEST, and no factory gives NONE.
     */
    private fun getIncludedLibraryVersion(): VERSION {
        if (findClassForName("com.google.android.play.core.review.ReviewManagerFactory")) {
            if (findClassForName("com.google.android.play.core.tasks.Task")) {
                 return VERSION.LEGACY
            }
            return VERSION.LATEST
        }
        return VERSION.NONE
    }

    /**
     * Returns false when the class cannot be loaded, which is how absence is detected without
     * linking against it.
     */
    private fun findClassForName(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun getVersionInfo(): Map<String, String?> {
        val infoMap = HashMap<String, String?>()
        infoMap[ModuleCheckName.hive_Promotion_Google_Inappreview] = "25.8.0"

        // If the activity, resource or property is unavailable, the failure is swallowed and only
        // the module entry is returned.
        runCatching {
            val properties = Properties()
            HiveActivity.recentActivity.classLoader.getResourceAsStream("review.properties").use { properties.load(it) }
            infoMap[ModuleCheckName.google_Play_Review] = properties.getProperty("version")
        }

        return infoMap
    }
}

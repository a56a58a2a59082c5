/*
 * Connects the host SDK's Google Play Games provider interface to the Play Games v2 clients for
 * sign-in, server auth codes, achievements, leaderboards and their built-in screens. Sign-in and
 * authentication checks turn callback Tasks into suspend functions. The public listener methods
 * then chain each one to a server-side access request on an IO coroutine and deliver the result on
 * the main thread. Achievement and leaderboard calls return a ResultAPI (0 on success, -8 on
 * failure, -9 on logout) through an optional listener. The screens report back through a one-shot
 * activity lifecycle listener keyed by a random request code. The only shared mutable state is the
 * lastAuthenticated flag.
 */
package com.galvivo.module.googleplaygames

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.GamesSignInClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayGames
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource

import java.security.SecureRandom
import java.util.Properties

import org.json.JSONObject

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Holds the construction context for setup checks that need no UI. Each Play Games client is built
 * from the current activity at the moment it is used.
 */
internal class HiveModuleGooglePlayGames(private val context: Context) : ProviderGooglePlayGames {

    /**
     * Read from the most recent activity on every access, so each client and screen call uses the
     * current activity.
     */
    private val activity:Activity get() = HiveActivity.recentActivity

    /**
     * Key looked up in this provider's section of the host config, as the second source for the
     * server client id.
     */
    private val keyGooglePlayGamesServerClientId = "@serverClientId"
    /**
     * Starts false and is set only inside the completion listeners of the two private suspend
     * checks. An invalid-setup early return or a thrown exception leaves it unchanged.
     */
    private var lastAuthenticated = false


    /**
     * Tries three sources in order and stops at the first non-blank one: the Configuration value,
     * then the provider config entry, then the string resource. If the first two are blank and the
     * resource exists, the resource value is returned. A missing resource yields "", which
     * checkInvalidSetup treats as a setup error.
     */
    override fun getPlayGamesServerClientId(): String {
        val id =  Configuration.googlePlayGamesServerClientId.ifBlank {
            getProviderFromHiveConfig().optString(keyGooglePlayGamesServerClientId, "").ifBlank {
                Resource.getString("google_play_games_server_client_id") ?: ""
            }

        }
        return id
    }

    /**
     * Fixed value returned as-is; nothing else in this class reads it.
     */
    private val playGamesRedirectUri:String = "https://auth.provider.example/callback"
    override fun getPlayGamesRedirectUri(): String {
        return this.playGamesRedirectUri
    }

    /**
     * The three client getters below create a fresh client per call, so a client never outlives
     * the activity it was built from.
     */
    private fun getGamesSignInClient():GamesSignInClient {
        return PlayGames.getGamesSignInClient(activity)
    }

    private fun getAchievementsClient():AchievementsClient {
        return PlayGames.getAchievementsClient(activity)
    }

    private fun getLeaderboardsClient():LeaderboardsClient {
        return PlayGames.getLeaderboardsClient(activity)
    }

    /**
     * Resolves to (authenticated, message), where message is a status string or a setup or
     * exception reason. Each exit path resumes only while the continuation is still active, so a
     * cancelled caller is not resumed.
     */
    private suspend fun isAuthenticated() : Pair<Boolean, String?> = suspendCancellableCoroutine {
        LoggerImpl.d("[GooglePlayGames] isAuthenticated()")
        // The setup check runs without UI, using the construction context, so a quiet status check
        // does not depend on an activity.
        val (invalid, reason) = checkInvalidSetup()
        if (invalid) {
            LoggerImpl.w("[GooglePlayGames] isAuthenticated check setup : ${reason}")
            if (it.isActive) it.resume(false to reason)
            return@suspendCancellableCoroutine
        }
        try {
            val task = getGamesSignInClient().isAuthenticated()
            // Success needs both a successful Task and an authenticated result. A successful Task
            // reporting false still counts as a failure and clears lastAuthenticated.
            task.addOnCompleteListener { task ->
                val statusMessage = this.getGamesApiStatusMessage(task)
                if (task.isSuccessful && task.result?.isAuthenticated == true) {
                    LoggerImpl.d("[GooglePlayGames] isAuthenticated - successful : ${statusMessage}")
                    lastAuthenticated = true
                    if (it.isActive) it.resume(true to statusMessage)
                } else {
                    LoggerImpl.w("[GooglePlayGames] isAuthenticated - failed : ${statusMessage}")
                    lastAuthenticated = false
                    if (it.isActive) it.resume(false to statusMessage)
                }
            }
        } catch (exception: Throwable) {
            LoggerImpl.w("[GooglePlayGames] isAuthenticated - exception : ${exception.message}")
            if (it.isActive) it.resume(false to exception.message)
        }
    }

    /**
     * Same contract as the private isAuthenticated, but it starts an interactive sign-in.
     */
    private suspend fun signIn() : Pair<Boolean, String?> = suspendCancellableCoroutine {
        LoggerImpl.d("[GooglePlayGames] signIn()")
        // Passing true makes the availability check use the current activity and the ui flag,
        // because sign-in is interactive.
        val (invalid, reason) = checkInvalidSetup(true)
        if (invalid) {
            LoggerImpl.w("[GooglePlayGames] signIn check setup : ${reason}")
            if (it.isActive) it.resume(false to reason)
            return@suspendCancellableCoroutine
        }
        try {
            val task = getGamesSignInClient().signIn()
            task.addOnCompleteListener { task ->
                val statusMessage = this.getGamesApiStatusMessage(task)
                if (task.isSuccessful && task.result?.isAuthenticated == true) {
                    LoggerImpl.d("[GooglePlayGames] signIn - successful : ${statusMessage}")
                    this.lastAuthenticated = true
                    if (it.isActive) it.resume(true to statusMessage)
                } else {
                    LoggerImpl.w("[GooglePlayGames] signIn - failed : ${statusMessage}")
                    this.lastAuthenticated = false
                    if (it.isActive) it.resume(false to statusMessage)
                }
            }
        } catch (exception: Throwable) {
            LoggerImpl.w("[GooglePlayGames] signIn - exception : ${exception.message}")
            if (it.isActive) it.resume(false to exception.message)
        }
    }

    /**
     * Resolves to (authCode, message), with authCode null on any failure. Setup is not checked
     * here, so callers invoke it only after sign-in or authentication succeeded. The second
     * argument asks Play Games for a refresh token as well.
     */
    private suspend fun requestServerSideAccess() : Pair<String?, String?> = suspendCancellableCoroutine {
        LoggerImpl.d("[GooglePlayGames] requestServerSideAccess()")
        try {
            val task = getGamesSignInClient().requestServerSideAccess(this.getPlayGamesServerClientId(),true)
            task.addOnCompleteListener { task ->
                val statusMessage = this.getGamesApiStatusMessage(task)
                // The Task must also carry a non-null result; a successful Task with a null code
                // is reported as a failure with the status string.
                if (task.isSuccessful && task.result != null) {
                    val authCode = task.result
                    LoggerImpl.dL("[GooglePlayGames] requestServerSideAccess - successful")
                    LoggerImpl.dR("[GooglePlayGames] requestServerSideAccess - successful")
                    if (it.isActive) it.resume(authCode to statusMessage)
                } else {
                    LoggerImpl.w("[GooglePlayGames] requestServerSideAccess - failed : ${statusMessage}")
                    if (it.isActive) it.resume(null to statusMessage)
                }
            }
        } catch (exception: Throwable) {
            LoggerImpl.w("[GooglePlayGames] requestServerSideAccess - exception : ${exception.message}")
            if (it.isActive) it.resume(null to exception.message)
        }
    }

    /**
     * Returns (invalid, reason). Play Services availability is checked before the client id, so a
     * device without Play Services reports that reason even when the id is also blank.
     */
    private fun checkInvalidSetup(ui:Boolean = false) : Pair<Boolean, String?> {
        if (!Android.isGooglePlayServicesAvailable(if (ui) activity else context, ui)) {
            return true to "Google Play Services not available."
        }
        if (getPlayGamesServerClientId().isBlank()) {
            return true to "Provisional key does not exist."
        }
        return false to null
    }

    /**
     * True only when the package manager reports the Play Games for PC feature; it is read from
     * the application context, so it needs no activity.
     */
    override fun isGpgPcEnvironment(): Boolean {
        val isGamesForPC = context.applicationContext.packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
        println("[GooglePlayGames] - isPcEnvironment : $isGamesForPC")
        return isGamesForPC
    }

    /**
     * Reflects only the most recent completed check or sign-in, not a live query.
     */
    override fun lastAuthenticated(): Boolean {
        return lastAuthenticated
    }

    /**
     * The listener receives (serverAuthCode, message) on the main thread. The code is "" when
     * authentication fails or the server access request fails. For example, if authenticated but
     * the code request fails, the listener gets ("", status). Each call uses a new scope that is
     * not kept, so nothing here can cancel it.
     */
    override fun isAuthenticated(listener: (String, String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val res = this@HiveModuleGooglePlayGames.isAuthenticated()
            if (res.first.not()) {
                withContext(Dispatchers.Main) {
                    listener("", res.second ?: "")
                }
            } else {
                val res2 = requestServerSideAccess()
                withContext(Dispatchers.Main) {
                    listener(res2.first ?: "", res2.second ?: "")
                }
            }
        }
    }

    /**
     * Same flow as isAuthenticated(listener), but it starts with the interactive signIn, so a
     * successful call yields a fresh server auth code.
     */
    override fun signIn(listener: (String, String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val res = this@HiveModuleGooglePlayGames.signIn()
            if (res.first.not()) {
                withContext(Dispatchers.Main) {
                    listener("", res.second ?: "")
                }
            } else {
                val res2 = requestServerSideAccess()
                withContext(Dispatchers.Main) {
                    listener(res2.first ?: "", res2.second ?: "")
                }
            }
        }
    }

    /**
     * With no listener this calls the fire-and-forget reveal, whose outcome is never reported.
     * With a listener it uses revealImmediate and reports 0/Success or -8 with the Play Games
     * status string. Synchronous exceptions, such as an unavailable recent activity, are also
     * reported as -8.
     */
    override fun achievementsReveal(achievementId:String, listener: ((ResultAPI) -> Unit)?) {
        LoggerImpl.d("[GooglePlayGames] achievementsReveal($achievementId)")
        try {
            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] achievementsReveal - call reveal()")
                getAchievementsClient().reveal(achievementId)
            } else {
                // The listener runs on the Task's completion callback, not on a coroutine, so its
                // thread is whatever the Task listener uses.
                val task = getAchievementsClient().revealImmediate(achievementId)
                task.addOnCompleteListener { task ->
                    val statusMessage = this.getGamesApiStatusMessage(task)
                    if (task.isSuccessful) {
                        LoggerImpl.d("[GooglePlayGames] achievementsReveal - successful : ${statusMessage}")
                        listener?.invoke(ResultAPI(0, ResultAPI.Code.Success, statusMessage))
                    } else {
                        LoggerImpl.w("[GooglePlayGames] achievementsReveal - failed : ${statusMessage}")
                        listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal, statusMessage))
                    }
                }
            }
        } catch (exception: Throwable) {
            LoggerImpl.w("[GooglePlayGames] achievementsReveal - exception : ${exception.message}")
            listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal, exception.message))
        }
    }

    /**
     * Follows the same listener-null versus immediate split as achievementsReveal, with its own
     * failure code.
     */
    override fun achievementsUnlock(achievementId:String, listener: ((ResultAPI) -> Unit)?) {
        LoggerImpl.d("[GooglePlayGames] achievementsUnlock($achievementId)")
        try {
            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] achievementsUnlock - call reveal()")
                getAchievementsClient().unlock(achievementId)
            } else {
                val task = getAchievementsClient().unlockImmediate(achievementId)
                task.addOnCompleteListener { task ->
                    val statusMessage = this.getGamesApiStatusMessage(task)
                    if (task.isSuccessful) {
                        LoggerImpl.d("[GooglePlayGames] achievementsUnlock - successful : ${statusMessage}")
                        listener?.invoke(ResultAPI(0, ResultAPI.Code.Success, statusMessage))
                    } else {
                        LoggerImpl.w("[GooglePlayGames] achievementsUnlock - failed : ${statusMessage}")
                        listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock, statusMessage))
                    }
                }
            }
        } catch (exception: Throwable) {
            LoggerImpl.w("[GooglePlayGames] achievementsUnlock - exception : ${exception.message}")
            listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock, exception.message))
        }
    }

    /**
     * The value is passed through unchecked; any rejection comes back from Play Games as a failed
     * Task and is reported as -8.
     */
    override fun achievementsIncrement(incrementalAchievementId:String, value:Int, listener: ((ResultAPI) -> Unit)?) {
        LoggerImpl.d("[GooglePlayGames] achievementsIncrement($incrementalAchievementId, $value)")
        try {
            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] achievementsIncrement - call reveal()")
                getAchievementsClient().increment(incrementalAchievementId, value)
            } else {
                val task = getAchievementsClient().incrementImmediate(incrementalAchievementId, value)
                task.addOnCompleteListener { task ->
                    val statusMessage = this.getGamesApiStatusMessage(task)
                    if (task.isSuccessful) {
                        LoggerImpl.d("[GooglePlayGames] achievementsIncrement - successful : ${statusMessage}")
                        listener?.invoke(ResultAPI(0, ResultAPI.Code.Success, statusMessage))
                    } else {
                        LoggerImpl.w("[GooglePlayGames] achievementsIncrement - failed : ${statusMessage}")
                        listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement, statusMessage))
                    }
                }
            }
        } catch (exception: Throwable) {
            LoggerImpl.w("[GooglePlayGames] achievementsIncrement - exception : ${exception.message}")
            listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement, exception.message))
        }
    }

    /**
     * The result depends on the screen closing, not on the Task. The Task only yields the intent,
     * and the outcome is reported when onActivityResult arrives for the generated request code.
     * The screen is still shown when listener is null.
     */
    override fun showAchievements(listener: ((ResultAPI) -> Unit)?) {
        LoggerImpl.d("[GooglePlayGames] showAchievements()")
        try {
            val task = getAchievementsClient().achievementsIntent
            task.addOnSuccessListener { intent ->
                LoggerImpl.d("[GooglePlayGames] showAchievements - successful")
                val generatedRequestCode = generatorRequestCode()
                // Registered before the activity is started, so an immediate result cannot arrive
                // ahead of the handler.
                HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle() {
                    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                        LoggerImpl.d("[GooglePlayGames] showAchievements - onActivityResult : \nrequestCode: $requestCode\nresultCode: $resultCode\nintent: $intent")
                        // Results for other request codes pass through untouched. Only the
                        // matching result is handled, and then the handler removes itself.
                        if (requestCode == generatedRequestCode) {
                            // A result code of 10001 maps to -9 logout. Any other code, including
                            // a cancel, is reported as success with the numeric code as the
                            // message.
                            val isLogoutActivityResult = isGamesActivityResultErrorCode(resultCode)
                            if (isLogoutActivityResult) {
                                listener?.invoke(ResultAPI(-9, ResultAPI.Code.AuthV4GoogleLogout))
                            } else {
                            listener?.invoke(ResultAPI(0, ResultAPI.Code.Success, resultCode.toString()))
                            }
                            // Unregistering makes the handler one-shot, so a later result that
                            // reuses the same code is not reported twice.
                            HiveActivity.unregisterHiveActivityLifecycleListeners(this)
                            return
                        }
                        super.onActivityResult(activity, requestCode, resultCode, data)
                    }
                })
                // The activity getter is read again here, so the screen starts from whichever
                // activity is most recent when the intent arrives.
                this@HiveModuleGooglePlayGames.activity.startActivityForResultCatching(intent, generatedRequestCode)
            }
            // A failure to obtain the intent registers no lifecycle handler and reports -8 with
            // the exception's status string.
            task.addOnFailureListener {
                val statusMessage = this.getGamesApiStatusMessage(it)
                LoggerImpl.w("[GooglePlayGames] showAchievements - failed : ${statusMessage}")
                listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, statusMessage))
            }
        } catch(exception: Throwable) {
            LoggerImpl.w("[GooglePlayGames] showAchievements - exception : ${exception.message}")
            listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, exception.message))
        }
    }

    /**
     * Without a listener the score goes through the queued submitScore; with one it goes through
     * submitScoreImmediate and reports 0 or -8.
     */
    override fun leaderboardsSubmitScore(leaderboardId:String, score:Long, listener: ((ResultAPI) -> Unit)?) {
        LoggerImpl.d("[GooglePlayGames] leaderboardsSubmitScore($leaderboardId, $score)")
        try {
            if (listener == null) {
                LoggerImpl.d("[GooglePlayGames] leaderboardsSubmitScore - call reveal()")
                getLeaderboardsClient().submitScore(leaderboardId, score)
            } else {
                val task = getLeaderboardsClient().submitScoreImmediate(leaderboardId, score)
                task.addOnCompleteListener { task ->
                    val statusMessage = this.getGamesApiStatusMessage(task)
                    if (task.isSuccessful) {
                        LoggerImpl.d("[GooglePlayGames] leaderboardsSubmitScore - successful : ${statusMessage}")
                        listener?.invoke(ResultAPI(0, ResultAPI.Code.Success, statusMessage))
                    } else {
                        LoggerImpl.w("[GooglePlayGames] leaderboardsSubmitScore - failed : ${statusMessage}")
                        listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore, statusMessage))
                    }
                }
            }
        } catch (exception: Throwable) {
            LoggerImpl.w("[GooglePlayGames] leaderboardsSubmitScore - exception : ${exception.message}")
            listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore, exception.message))
        }
    }

    /**
     * Mirrors showAchievements for the all-leaderboards screen, including the request-code match,
     * the 10001 logout mapping and the self-unregistering handler.
     */
    override fun showLeaderboards(listener: ((ResultAPI) -> Unit)?,) {
        LoggerImpl.d("[GooglePlayGames] showLeaderboards()")
        try {
            val task = getLeaderboardsClient().allLeaderboardsIntent
            task.addOnSuccessListener { intent ->
                LoggerImpl.d("[GooglePlayGames] showLeaderboards - successful")
                val generatedRequestCode = generatorRequestCode()
                HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle() {
                    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                        LoggerImpl.d("[GooglePlayGames] showLeaderboards - onActivityResult : \nrequestCode: $requestCode\nresultCode: $resultCode\nintent: $intent")
                        if (requestCode == generatedRequestCode) {
                            val isLogoutActivityResult = isGamesActivityResultErrorCode(resultCode)
                            if (isLogoutActivityResult) {
                                listener?.invoke(ResultAPI(-9, ResultAPI.Code.AuthV4GoogleLogout))
                            } else {
                                listener?.invoke(ResultAPI(0, ResultAPI.Code.Success, resultCode.toString()))
                            }
                            HiveActivity.unregisterHiveActivityLifecycleListeners(this)
                            return
                        }
                        super.onActivityResult(activity, requestCode, resultCode, data)
                    }
                })
                activity.startActivityForResultCatching(intent, generatedRequestCode)
            }
            task.addOnFailureListener {
                val statusMessage = this.getGamesApiStatusMessage(it)
                LoggerImpl.w("[GooglePlayGames] showLeaderboards - failed : ${statusMessage}")
                listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, statusMessage))
            }
        } catch(exception: Throwable) {
            LoggerImpl.w("[GooglePlayGames] showLeaderboards - exception : ${exception.message}")
            listener?.invoke(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, exception.message))
        }
    }

    private fun getProviderFromHiveConfig() : JSONObject {
        // Falls back to an empty object so optString in getPlayGamesServerClientId returns its
        // default instead of needing a null check.
        return ConfigurationImpl.getProviderFromHiveConfig("googleplaygames") ?: JSONObject()
    }

    /**
     * Each screen launch gets its own code in the range 0 to 65499, so concurrent screens and
     * other activity results can be told apart by their handlers.
     */
    private fun generatorRequestCode(): Int {
        val requestCode: Int = SecureRandom().nextInt(65500)
        return when {
            requestCode < 0 -> -requestCode
            else -> requestCode
        }
    }

    private fun getGamesApiStatusMessage(task:Task<*>) : String {
        // An ApiException's status code wins. Otherwise the code is 0 for a successful Task and
        // -99 for a failed one, before conversion. For example, a successful Task with no
        // exception gives getStatusCodeString(0), the SUCCESS name.
        return CommonStatusCodes.getStatusCodeString((task.exception as? ApiException)?.statusCode ?: if (task.isSuccessful) 0 else -99)
    }

    /**
     * Used by the failure listeners, which receive only an exception. A non-ApiException always
     * maps to -99.
     */
    private fun getGamesApiStatusMessage(exception:Exception) : String {
        return CommonStatusCodes.getStatusCodeString((exception as? ApiException)?.statusCode ?: -99)
    }

    /**
     * Always contains this module's version entry. The Play Games v2 entry is added only if its
     * properties resource loads from the recent activity's class loader. Any failure there is
     * swallowed, leaving the map with one entry.
     */
    override fun getVersionInfo(): Map<String,String> {
        val versionNameMap = mutableMapOf<String,String>()
        versionNameMap.put(ModuleCheckName.hive_Authv4_Google_Playgames, "25.8.0")
        try {
             val properties = Properties()
             HiveActivity.recentActivity.classLoader.getResourceAsStream("play-services-games-v2.properties").use { properties.load(it) }
             versionNameMap.put(ModuleCheckName.play_Services_Gamesv2,properties.getProperty("version"))
        }catch (e: Throwable) {
             /*nothing*/
        }

        return versionNameMap
    }

    /**
     * resultCode 가 10001(0x2712)일 경우 GPGS 로그아웃으로 처리함.
     *
     * @param resultCode 게임 화면의 Activity result 코드
     */
    internal fun isGamesActivityResultErrorCode(resultCode:Int) : Boolean {
        // Both screen handlers rely on this check, so changing the code here changes which screen
        // results are reported as logout.
        return resultCode == 10001
    }


}

/*
 * Keeps the user's push preferences and fans push events out to every registered remote push
 * instance. The preferences are push on/off, sound, vibration, notice and night agreement, and
 * foreground receipt, each stored as a string in Property under a PushKeys key. Most public API
 * methods check the under-13 age gate first, then HiveLifecycle.isSdkSetup, and report a failing
 * check through the listener instead of throwing. Lifecycle, login and server-id or language
 * events go to each BaseRemotePush in remotePushList, which addRemotePushInstance fills. Local
 * push calls are handed to LocalPushProviderAdapter inside coroutines on a background scope.
 * Setters pair Property.setValue with Property.writeProperties, so the new values persist.
 */
package com.galvivo.push

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.local.provider.LocalPushProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A single process-wide instance, so remotePushList, c2sPushCallback and the coroutine scope are
 * shared by every caller.
 */
internal object PushImpl {
    /**
     * Holds whatever setC2SPushCallback last received; passing null clears it.
     */
    var c2sPushCallback: PushCallback? = null
    /**
     * With a SupervisorJob, one launched local push task that fails does not cancel the scope or
     * its sibling tasks, so later register or unregister calls still run.
     */
    private val supervisorJob = SupervisorJob()
    /**
     * Dispatchers.Default runs the launched blocks off the main thread, so listener callbacks
     * invoked inside them arrive on a background thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + supervisorJob)

    /**
     * Insertion order sets the order in which instances receive every fanned-out event. The list
     * is a plain ArrayList with no locking, so adds should not race with iteration.
     */
    private val remotePushList : ArrayList<BaseRemotePush> = ArrayList<BaseRemotePush>()

    /**
     * Implemented by callers and handed either to sendPushCallback, which passes it to PushConfig,
     * or to setC2SPushCallback, which stores it.
     */
    interface PushCallback {
        fun onReceivedGCMPush(pushID: Int, remainPushCallback: Int)
        fun onReceivedLocalPush(pushID: Int, remainPushCallback: Int)
    }

    /**
     * Adds without a duplicate check. An instance added twice receives every event twice, and
     * getRemotePushInstance returns whichever matching entry comes first.
     */
    fun addRemotePushInstance(remotePush: BaseRemotePush) {
        remotePushList.add(remotePush)
    }


    /**
     * Selects which stored registration id getRegisterdId reads and which instance
     * getRemotePushInstance returns.
     */
    enum class RemotePushType {
        FCM,
        ADM,
        FA2U,
    }

    /**
     * The Int values are what getPush, getSound and getVib return and what their setters accept.
     * The setters only ever store "0" or "1", and the getters fold a stored "2" into 0 and any
     * other non-empty value into 1.
     */
    enum class UsePushType(val value: Int) {
        USE_FALSE(0),
        USE_TRUE(1),
        USE_FALSE_FROM_C2S(2),
        USE_TRUE_FROM_C2S(3),
    }

    enum class LocalPushType {
        ANDROID_DEFAULT,
        FACEBOOK_APP2USER,
    }
    /**
     * Picks which stored agreement flag the synchronous getRemotePush returns.
     */
    enum class RemotePushInfoType {
        Notice,
        Night,
    }

    /**
     * Reads the stored flag and normalizes it. For example, "2" is rewritten as "0" and returns 0,
     * while "3" or "x" is rewritten as "1" and returns 1. A stored "0" or "1" is returned without
     * a write.
     */
    fun getPush(): Int {
        LoggerImpl.i(Push.TAG, "[getPush]")

        val push:String? = Property.getValue(PushKeys.USE_PUSH)

        // A missing or empty value means push is on, and nothing is written, so the key stays
        // absent.
        if(push.isNullOrEmpty()) return UsePushType.USE_TRUE.value

        when(push) {
            "0" -> { // USE_FALSE
                LoggerImpl.i(Push.TAG, "[getPush] save 0")
                return UsePushType.USE_FALSE.value
            }
            "1" -> { // USE_TRUE
                LoggerImpl.i(Push.TAG, "[getPush] save 1")
                return UsePushType.USE_TRUE.value
            }
            "2" -> { // USE_FALSE_FROM_C2S
                LoggerImpl.i(Push.TAG, "[getPush] save 0 (convert 2 to 0)")
                // Rewriting here means the next read takes the plain "0" branch without another
                // write.
                Property.setValue(PushKeys.USE_PUSH, UsePushType.USE_FALSE.value.toString())
                Property.writeProperties()

                return UsePushType.USE_FALSE.value
            }
            else -> {
                // USE_FALSE, USE_FALSE_FROM_C2S 둘 다 아닐 경우, UsePushType.USE_TRUE
                LoggerImpl.i(Push.TAG, "[getPush] save 1 (convert other to 1)")
                Property.setValue(PushKeys.USE_PUSH, UsePushType.USE_TRUE.value.toString())
                Property.writeProperties()

                return UsePushType.USE_TRUE.value
            }
        }


    }

    /**
     * Maps any Int onto "0" or "1". For example, setPush(2) stores "0", and setPush(3) or
     * setPush(-5) stores "1".
     */
    fun setPush(push: Int) {
        LoggerImpl.i(Push.TAG, "[setPush] set value : $push")

        // 0 혹은 2로 들어왔을 경우 false
        // 그 외 true
        if (push == UsePushType.USE_FALSE.value || push == UsePushType.USE_FALSE_FROM_C2S.value) {
            LoggerImpl.i(Push.TAG, "[setPush] set value, convert to 0")
            Property.setValue(PushKeys.USE_PUSH, UsePushType.USE_FALSE.value.toString())
        } else {
            LoggerImpl.i(Push.TAG, "[setPush] set value, convert to 1")
            Property.setValue(PushKeys.USE_PUSH, UsePushType.USE_TRUE.value.toString())
        }
        Property.writeProperties()
    }

    /**
     * Synchronous variant: returns false under the age gate or before SDK setup. Otherwise, before
     * returning the stored flag, it asks each instance whose isRequireSendToken is set to
     * re-register its token with no RemotePush.
     */
    fun getRemotePush(infoType: RemotePushInfoType): Boolean {
        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Push can't use because of age gate under 13 rule.")
            return false
        }

        if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Need to initialize or setup the SDK first.")
            return false
        }

        for (push in remotePushList) {
            if(push.isRequireSendToken)
                push.registerToken(null, "getPush")
        }

        // A missing key falls back to "false", and String.toBoolean ignores case, so a stored
        // "TRUE" also reads as true.
        return when(infoType){
            RemotePushInfoType.Notice ->{
                Property.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()
            }

            RemotePushInfoType.Night ->{
                Property.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
            }
        }
    }

    /**
     * The failure paths call the listener synchronously on the caller's thread. The success path
     * posts the callback to the main looper, so it always runs after this method has returned.
     * When the caller is itself on the main thread, the synchronous part of the token loop below
     * runs before the callback.
     */
    fun getRemotePush(listener: Push.RemotePushListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Push can't use because of age gate under 13 rule.")
            val error = ResultAPI(-7, ResultAPI.Code.PushAgeGateUnder13, "[getRemotePush] Push can't use because of age gate under 13 rule.")

            LoggerImpl.apiCallbackLog(Push.TAG, apiName, error.toString())
            listener?.onPushToken(error, null)
            return
        }

        if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Need to initialize or setup the SDK first.")
            val error = ResultAPI(-7, ResultAPI.Code.PushNotInitialized, "")

            LoggerImpl.apiCallbackLog(Push.TAG, apiName, error.toString())
            listener?.onPushToken(error, null)
            return
        }

        // Both flags default to false when never stored, for example before migration or an
        // agreement has written them.
        val isNotice = Property.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()
        val isNight = Property.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()

        // The no-argument ResultAPI is the result this object passes on every success path.
        val result = ResultAPI()
        val remotePush = Push.RemotePush(agreeNotice = isNotice, agreeNight = isNight)

        LoggerImpl.apiCallbackLog(Push.TAG, apiName, result.toString())
        Handler(Looper.getMainLooper()).post { listener?.onPushToken(result, remotePush) }

        for (push in remotePushList) {
            if(push.isRequireSendToken)
                push.registerToken(null, "getPush")
        }
    }

    /**
     * Checks run in order: age gate, then SDK setup, then a null remotePush, and only the first
     * failing one is reported. With a null listener, a failing check does nothing at all. On
     * success, the listener is called synchronously after the flags are saved and the tokens
     * re-registered.
     */
    fun setRemotePush(remotePush: Push.RemotePush?, listener: Push.RemotePushListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] Push can't use because of age gate under 13 rule.")
            val error = ResultAPI(-7, ResultAPI.Code.PushAgeGateUnder13, "[setRemotePush] Push can't use because of age gate under 13 rule.")

            listener?.let {
                LoggerImpl.apiCallbackLog(Push.TAG, apiName, error.toString())
                it.onPushToken(error, null)
                return
            }
        } else if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] Need to initialize or setup the SDK first.")
            val error = ResultAPI(-7, ResultAPI.Code.PushNotInitialized, "")

            listener?.let {
                LoggerImpl.apiCallbackLog(Push.TAG, apiName, error.toString())
                it.onPushToken(error, null)
                return
            }
        } else if (remotePush == null) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] No pushToken")
            val error = ResultAPI(-1, ResultAPI.Code.PushInvalidParamRemotePush, "Invalid Param (RemotePush)")

            listener?.let {
                LoggerImpl.apiCallbackLog(Push.TAG, apiName, error.toString())
                it.onPushToken(error, null)
                return
            }
        } else {
            // Persists both agreement flags and calls registerToken with the new RemotePush on
            // every instance, tagged "setPush".
            innerSetRemotePush(remotePush, "setPush")

            listener?.onPushToken(ResultAPI(), remotePush)
        }
    }

    /**
     * A null remotePush makes this a no-op. Both flags are written and flushed before any
     * instance's registerToken is called.
     */
    private fun innerSetRemotePush(remotePush: Push.RemotePush?, logMessage: String) {
        remotePush?.let {
            Property.setValue(PushKeys.IS_AGREE_NOTICE, it.isAgreeNotice.toString())
            Property.setValue(PushKeys.IS_AGREE_NIGHT, it.isAgreeNight.toString())
            Property.writeProperties()

            for (push in remotePushList) {
                push.registerToken(remotePush, logMessage)
            }
        }
    }

    @kotlin.Deprecated("22.0.0")
    fun setSenderIDs(userSenderIDs: Array<String>?) {
        LoggerImpl.w(Push.TAG, "[setSenderIDs]")
    }


    /**
     * Returns only the FCM id and may return null. getRegisterdId instead returns an empty string
     * for a missing id.
     */
    fun getRegistrationId() : String? {
        LoggerImpl.i(Push.TAG, "[getRegistrationId]")
        return Property.getValue(PushKeys.REGID_FCM)
    }

    /**
     * 저장된 푸시 동의 값이 없으면 서버의 동의 정보로 초기화한다.
     */
    private fun migration(hiveAccount: HiveLifecycle.HiveAccount?, doneCallback: () -> Unit) {
        // Any non-blank stored notice value, including "false", counts as already migrated, so the
        // server is queried only when nothing has been saved yet.
        val notice = Property.getValue(PushKeys.IS_AGREE_NOTICE)
        if (!notice.isNullOrBlank()) {
            doneCallback()
            return
        }

        // 저장된 값이 없다면, 동의 정보 조회 API 호출
        LoggerImpl.i(Push.TAG, "[getRemotePush] migration...")
        // doneCallback runs only after the agreement request answers, so initialize's instance
        // setup waits on this request.
        PushNetwork.agreementInfo(hiveAccount) { result ->
            if (result.response.isSuccess) {
                // The value is checked again because something else, such as setRemotePush or
                // onAgreement, may have stored a choice while the request was in flight, and the
                // server data must not overwrite it.
                val existEntry = Property.getValue(PushKeys.IS_AGREE_NOTICE)
                if (existEntry.isNullOrBlank()) {
                    // Only a response value of exactly 1 counts as agreed. For example,
                    // agreementNotice 0 or 2 stores "false".
                    Property.setValue(PushKeys.IS_AGREE_NOTICE, (result.response.agreementNotice == 1).toString())
                    Property.setValue(PushKeys.IS_AGREE_NIGHT, (result.response.agreementNight == 1).toString())
                    Property.writeProperties()
                    LoggerImpl.i(Push.TAG, "[getRemotePush] migration success.")
                }
            }
            // Called whether or not the request succeeded, so initialize always goes on to set up
            // the remote push instances.
            doneCallback()
        }
    }

    fun sendPushCallback(pushCallback: PushCallback?) {
        LoggerImpl.i(Push.TAG, "[sendPushCallback]")
        // Hands the callback to PushConfig.sendReceivedPushWithCallback unchanged, including a
        // null callback.
        PushConfig.sendReceivedPushWithCallback(pushCallback)
    }

    /** C2S 푸시 콜백 설정 */
    fun setC2SPushCallback(pushCallback: PushCallback?) {
        LoggerImpl.i(Push.TAG, "[setC2SPushCallback]")
        c2sPushCallback = pushCallback
    }

    /**
     * Each type maps to its own stored key, and a missing id yields an empty string rather than
     * null.
     */
    internal fun getRegisterdId(remotePushType: RemotePushType): String {
        return when (remotePushType) {
            RemotePushType.FCM ->
                Property.getValue(PushKeys.REGID_FCM, "")
            RemotePushType.ADM ->
                Property.getValue(PushKeys.REGID_AMAZON, "")
            RemotePushType.FA2U ->
                Property.getValue(PushKeys.REGID_FACEBOOK, "")
        }
    }

    /**
     * Linear scan that returns the first instance with a matching type in insertion order, or null
     * when none was added.
     */
    fun getRemotePushInstance(remotePushType: RemotePushType): BaseRemotePush? {
        for (push in remotePushList) {
            if(push.remotePushType == remotePushType)
                return push
        }

        return null
    }

    // When it changes by Server ID or Game Language, It is sent to the server for updating.
    fun onUpdateServerId() {
        // Each instance re-registers with no RemotePush, and the log message tells it which event
        // caused the update.
        for (push in remotePushList) {
            push.registerToken(null, "updateServerId")
        }
    }

    // When it changes by Server ID or Game Language, It is sent to the server for updating.
    fun onUpdateGameLanguage() {
        for (push in remotePushList) {
            push.registerToken(null, "updateGameLanguage")
        }
    }

    fun onLogin() {
        // The lifecycle and account methods below forward each event to every instance in list
        // order, with no filtering.
        for (push in remotePushList) {
            push.onLogin()
        }
    }

    fun onLogout() {
        for (push in remotePushList) {
            push.onLogout()
        }
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        for (push in remotePushList) {
            push.onNewIntent(activity, intent)
        }
    }

    fun onResume(activity: Activity) {
        // The badge is cleared before any instance sees onResume.
        PushConfig.clearBadge(activity)
        for (push in remotePushList) {
            push.onResume(activity)
        }
    }

    fun onPause(activity: Activity) {
        for (push in remotePushList) {
            push.onPause(activity)
        }
    }

    fun onDestroy(activity: Activity) {
        for (push in remotePushList) {
            // Instances receive onDestroy without the activity.
            push.onDestroy()
        }
    }
    fun onStart(activity: Activity) {
        for (push in remotePushList) {
            push.onStart(activity)
        }
    }
    fun onStop(activity: Activity) {
        for (push in remotePushList) {
            push.onStop(activity)
        }
    }

    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        for (push in remotePushList) {
            push.onCreate(activity, savedInstanceState)
        }
    }

    /**
     * When the agreement screen was shown, the given choice is always saved and registered. When
     * it was not shown, the choice is saved only if the notice key is absent, which the
     * "notFoundKey" default detects, so an earlier choice is kept. For example, a stored "false"
     * with showed=false leaves everything unchanged. A null remotePush does nothing.
     */
    fun onAgreement(showed: Boolean, remotePush: Push.RemotePush?) {
        LoggerImpl.i(Push.TAG, "[onAgreement] showed : $showed, remotePush : $remotePush")

        remotePush?.let {
            if (showed) {
                // RemotePushAgreement 노출 된 경우 setRemotePush 진행
                innerSetRemotePush(remotePush, "agreement")
            } else {
                // RemotePushAgreement 노출 안된 경우 setRemotePush 진행
                val pushAgree = Property.getValue(PushKeys.IS_AGREE_NOTICE, "notFoundKey")
                if(pushAgree == "notFoundKey"){
                    // 초기값 setting
                    innerSetRemotePush(remotePush, "agreement")
                }
            }
        }
    }

    /**
     * 포그라운드 상태일 때 푸시메세지 수신 여부 설정
     * - 리모트 & 로컬 푸시 모두 적용
     *
     * @param  pushSetting 설정값
     * @param  listener 처리 과정 결과 리스너
     */
    fun setForegroundPush(pushSetting: Push.PushSetting, listener: Push.PushSettingListener?) {
        // The name is only used to log the age-gate failure.
        val apiName = LoggerImpl.getCallMethodName(2)

        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[setForegroundPush] Push can't use because of age gate under 13 rule.")
            val error = ResultAPI(-7, ResultAPI.Code.PushAgeGateUnder13, "[setForegroundPush] Push can't use because of age gate under 13 rule.")

            LoggerImpl.apiCallbackLog(Push.TAG, apiName, error.toString())
            listener?.onPushSetting(error, null)
        } else if (HiveLifecycle.isSdkSetup()) {
            // Both flags are saved together, then getForegroundPush reads them back, so the
            // listener receives the persisted values rather than the input object.
            Property.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, pushSetting.isRemotePushEnabledWhileRunning.toString())
            Property.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, pushSetting.isLocalPushEnabledWhileRunning.toString())
            Property.writeProperties()

            getForegroundPush(listener)
        } else {
            listener?.onPushSetting(ResultAPI(-7, ResultAPI.Code.PushNotInitialized, ""), null)
        }
    }

    /**
     * 포그라운드 상태일 때 푸시메세지 수신 여부 조회
     * - 리모트 & 로컬 푸시 모두 적용
     *
     * @param  listener 처리 과정 결과 리스너
     */
    fun getForegroundPush(listener: Push.PushSettingListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[getForegroundPush] Push can't use because of age gate under 13 rule.")
            val error = ResultAPI(-7, ResultAPI.Code.PushAgeGateUnder13, "[getForegroundPush] Push can't use because of age gate under 13 rule.")

            LoggerImpl.apiCallbackLog(Push.TAG, apiName, error.toString())
            listener?.onPushSetting(error, null)
        } else if (HiveLifecycle.isSdkSetup()) {
            // A missing key defaults to "true", so foreground receipt counts as enabled until it
            // is turned off.
            val remotePush = Property.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true").toBoolean()
            val localPush = Property.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true").toBoolean()
            val pushSetting = Push.PushSetting(remotePushEnabledWhileRunning = remotePush, localPushEnabledWhileRunning = localPush)

            listener?.onPushSetting(ResultAPI(), pushSetting)
        } else {
            listener?.onPushSetting(ResultAPI(-7, ResultAPI.Code.PushNotInitialized, ""), null)
        }
    }

    /**
     * 리모트 푸시메세지 수신 여부 설정<br/>
     * isOn 값이 false 이면 포그라운드 상태에서 리모트 푸시 수신 받지 않는다.<br/>
     * <br/>
     * isOn 값이 true 이면 포그라운드 상태에서 리모트 푸시 수신한다.
     *
     * @param isOn true 수신 허용, false 수신 거부
     */
    fun setOperationRemotePushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationRemotePushOnRunning] set value : $isOn")

        // Writes the same "true"/"false" string that getForegroundPush and
        // getOperationRemotePushOnRunning read.
        if (isOn) Property.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true")
        else Property.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
    }

    /**
     * 로컬 푸시메세지 수신 여부 설정<br/>
     * isOn 값이 false 이면 포그라운드 상태에서 로컬 푸시 수신 받지 않는다.<br/>
     * <br/>
     * isOn 값이 true 이면 포그라운드 상태에서 로컬 푸시 수신한다.
     *
     * @param isOn true 수신 허용, false 수신 거부
     */
    fun setOperationLocalPushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationLocalPushOnRunning] set value : $isOn")

        // Writes the same "true"/"false" string that getForegroundPush and
        // getOperationLocalPushOnRunning read.
        if (isOn) Property.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true")
        else Property.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
    }

    /**
     * 리모트 & 로컬 푸시메세지 수신 여부 설정<br/>
     * isOn 값이 false 이면 포그라운드 상태에서 리모트 & 로컬 푸시 수신 받지 않는다.<br/>
     * <br/>
     * isOn 값이 true 이면 포그라운드 상태에서 리모트 & 로컬 푸시 수신한다.
     *
     * @param isOn true 수신 허용, false 수신 거부
     */
    fun setOperationOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationOnRunning] set value : $isOn")

        // Sets both foreground flags to the same value, for remote and local push alike.
        if (isOn) {
            Property.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true")
            Property.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
            Property.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    /**
     * 포그라운드 상태일 때 리모트 푸시메세지 수신 여부 조회
     */
    fun getOperationRemotePushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationRemotePushOnRunning]")

        val rst: String? = Property.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING)
        // A missing or empty value returns 1, meaning enabled.
        if (rst.isNullOrEmpty()) {
            return 1
        } else {
            // The comparison is case-sensitive, so only exactly "true" gives 1. For example,
            // "false" or "TRUE" gives 0.
            return if (Property.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING) == "true")
                1
            else
                0
        }
    }

    /**
     * 포그라운드 상태일 때 로컬 푸시메세지 수신 여부 조회
     */
    fun getOperationLocalPushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationLocalPushOnRunning]")

        val rst: String? = Property.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING)
        // A missing or empty value returns 1, meaning enabled.
        if (rst.isNullOrEmpty()) {
            return 1
        } else {
            // Only exactly "true" gives 1. Any other non-empty value gives 0.
            return if (Property.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING) == "true")
                1
            else
                0
        }
    }

    /**
     * 푸시 수신 시 사운드 사용 여부 조회
     * - 0 : 비활성화, 1 : 활성화 (기본값 : 1)
     * - 저장값이 2이면 0으로, 그 외 값이면 1로 변환하여 저장
     */
    fun getSound() : Int {
        LoggerImpl.i(Push.TAG, "[getSound]")

        // Follows the same rules as getPush, applied to USE_SOUND. For example, a stored "2"
        // becomes "0" and returns 0.
        val sound: String? = Property.getValue(PushKeys.USE_SOUND)

        if(sound.isNullOrEmpty()) return UsePushType.USE_TRUE.value

        when(sound) {
            "0" -> { // USE_FALSE
                LoggerImpl.i(Push.TAG, "[getSound] save 0")
                return UsePushType.USE_FALSE.value
            }
            "1" -> { // USE_TRUE
                LoggerImpl.i(Push.TAG, "[getSound] save 1")
                return UsePushType.USE_TRUE.value
            }
            "2" -> { // USE_FALSE_FROM_C2S
                LoggerImpl.i(Push.TAG, "[getSound] save 0 (convert 2 to 0)")
                Property.setValue(PushKeys.USE_SOUND, UsePushType.USE_FALSE.value.toString())
                Property.writeProperties()

                return UsePushType.USE_FALSE.value
            }
            else -> {
                // USE_FALSE, USE_FALSE_FROM_C2S 둘 다 아닐 경우, UsePushType.USE_TRUE
                LoggerImpl.i(Push.TAG, "[getSound] save 1 (convert other to 1)")
                Property.setValue(PushKeys.USE_SOUND, UsePushType.USE_TRUE.value.toString())
                Property.writeProperties()

                return UsePushType.USE_TRUE.value
            }
        }

    }

    fun setSound(sound: Int) {
        LoggerImpl.i(Push.TAG, "[setSound] set value : $sound")

        // 0 혹은 2로 들어왔을 경우 false
        // 그 외 true
        if ((sound == 0) || (sound == 2)) {
            // false
            Property.setValue(PushKeys.USE_SOUND, UsePushType.USE_FALSE.value.toString())
        } else {
            Property.setValue(PushKeys.USE_SOUND, UsePushType.USE_TRUE.value.toString())
        }

        Property.writeProperties()
    }

    fun getVib() : Int {
        LoggerImpl.i(Push.TAG, "[getVib]")

        // Follows the same normalization as getPush, applied to USE_VIB. An absent value returns 1
        // without writing.
        val vib: String? = Property.getValue(PushKeys.USE_VIB)

        if(vib.isNullOrEmpty()) return UsePushType.USE_TRUE.value

        when(vib) {
            "0" -> { // USE_FALSE
                LoggerImpl.i(Push.TAG, "[getVib] save 0")
                return UsePushType.USE_FALSE.value
            }
            "1" -> { // USE_TRUE
                LoggerImpl.i(Push.TAG, "[getVib] save 1")
                return UsePushType.USE_TRUE.value
            }
            "2" -> { // USE_FALSE_FROM_C2S
                LoggerImpl.i(Push.TAG, "[getVib] save 0 (convert 2 to 0)")
                Property.setValue(PushKeys.USE_VIB, UsePushType.USE_FALSE.value.toString())
                Property.writeProperties()

                return UsePushType.USE_FALSE.value
            }
            else -> {
                // USE_FALSE, USE_FALSE_FROM_C2S 둘 다 아닐 경우, UsePushType.USE_TRUE
                LoggerImpl.i(Push.TAG, "[getVib] save 1 (convert other to 1)")
                Property.setValue(PushKeys.USE_VIB, UsePushType.USE_TRUE.value.toString())
                Property.writeProperties()

                return UsePushType.USE_TRUE.value
            }
        }
    }

    fun setVib(vib: Int) {
        LoggerImpl.i(Push.TAG, "[setVib] set value : $vib")

        // 0 혹은 2로 들어왔을 경우 false
        // 그 외 true
        if ((vib == 0) || (vib == 2)) {
            Property.setValue(PushKeys.USE_VIB, UsePushType.USE_FALSE.value.toString())
        } else {
            Property.setValue(PushKeys.USE_VIB, UsePushType.USE_TRUE.value.toString())
        }
        Property.writeProperties()
    }

    /**
     * 푸시메시지 표시 권한을 유저에게 허가 받고 요청하기 위함
     * - targetSdk가 33 이상이고, 현재 안드로이드 버전이 33 이상일 경우에만 권한을 요청
     * - 이외의 경우에는 채널만 생성 (기본 권한)
     */
    fun requestPushPermission() {
        // 안드로이드 33(티라미수)부터 Notification 표시를 위해서 권한설정이 필요
        // 다만, targetSdk 32버전 이하는 권한 요청을 하지 않는다.
        val requestCode = Random().nextInt(65500)
        // On devices and target SDKs of 33 and above, the request code is a random number from 0
        // to 65499, so the result reaches the activity's permission callback under that code.
        // runCatching discards any exception from requestPermissions. Both branches need
        // HiveActivity.recentActivity to be set.
        if(Build.VERSION.SDK_INT >= 33 && HiveActivity.recentActivity.applicationInfo.targetSdkVersion >= 33){
            runCatching{
                HiveActivity.recentActivity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
            }
        }else{
            // 33 미만 버전 또는 targetSdk 32 이하 - 채널만 생성
            NotificationRegister.createNotificationChannel(HiveActivity.recentActivity)
        }
    }

    /**
     * 초기화
     */
    fun initialize(cachedAccount : HiveLifecycle.HiveAccount?) {
        // The channel is created before migration starts, so it exists even while the agreement
        // request is still pending.
        val apiName = LoggerImpl.getCallMethodName(2)
        LoggerImpl.dL(Push.TAG, "[PushImpl::initialize] cachedAccount : $cachedAccount")
        // 안드로이드 8.x (Oreo) 이상부터는 알림채널 필수이므로, 채널을 먼저 생성해 둔다.
        // 채널은 최초 한번만 생성되며, 이미 생성된 채널에 대해서는 영향이 없다.
        NotificationRegister.createNotificationChannel(HiveActivity.recentActivity)

        // 리모트푸시 설정값 레거시 동기화
        migration(cachedAccount) {
            // 리모트푸시 등록
            for (push in remotePushList) {
                // Only instances already in remotePushList when the migration callback runs are
                // initialized here.
                push.initialize(cachedAccount)
            }

            // Logged once migration finishes, whether the server lookup succeeded or not.
            LoggerImpl.apiCallbackLog(Push.TAG, apiName, "Success")
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                            푸시 인터페이스
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 로컬 푸시 등록
     */
    fun registerLocalPush(localPush : Push.LocalPush?, listener: Push.LocalPushListener?) {
        // Returns at once, and every check below runs on the background scope. Errors go to the
        // listener on that background thread. On success, the adapter receives the listener and
        // reports through it, while this method only logs the result.
        scope.launch {
            val apiName = LoggerImpl.getCallMethodName(2)

            if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
                LoggerImpl.i(Push.TAG, "[registerLocalPush] Push can't use because of age gate under 13 rule.")
                val error = ResultAPI(
                        -7, ResultAPI.Code.PushAgeGateUnder13,
                        "[registerLocalPush] Push can't use because of age gate under 13 rule.")

                LoggerImpl.apiCallbackLog(Push.TAG, apiName, error.toString())
                listener?.onRegisterLocalPush(error, null)
                return@launch
            } else if (!HiveLifecycle.isSdkSetup()) {
                listener?.onRegisterLocalPush(ResultAPI(-7,
                        ResultAPI.Code.PushNotInitialized, ""), null)
                return@launch
            }

            // Checked after the age gate and SDK setup, so a null LocalPush under the age gate
            // reports the age-gate error instead.
            if (localPush == null) {
                LoggerImpl.i(Push.TAG, "No LocalPush Data")
                val error = ResultAPI(-1, ResultAPI.Code.PushInvalidParamLocalPush, "No LocalPush Data")

                LoggerImpl.apiCallbackLog(Push.TAG, apiName, error.toString())
                listener?.onRegisterLocalPush(error, null)
                return@launch
            }

            LocalPushProviderAdapter.getInstance().registerLocalPush(localPush, listener)

            LoggerImpl.apiCallbackLog(Push.TAG, apiName, ResultAPI().toString())
        }
    }

    /**
     * 로컬 푸시 해제
     */
    fun unregisterLocalPush(noticeID: Int) {
        // Runs on the background scope and does nothing when the age gate applies. No listener is
        // involved, so the caller learns nothing about the outcome.
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterLocalPush]")

            if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
                LoggerImpl.i(Push.TAG, "[unregisterLocalPush] Push can't use because of age gate under 13 rule.")
                return@launch
            }

            // Unlike registerLocalPush, this path has no isSdkSetup check before reaching the
            // adapter.
            LocalPushProviderAdapter.getInstance().unregisterLocalPush(noticeID)
        }
    }

    /**
     * 로컬 푸시 다중해제
     */
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        // The list, even a null one, goes to the adapter unchanged. Under the age gate the call
        // returns without any result.
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterLocalPushs]")

            if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
                LoggerImpl.i(Push.TAG, "[unregisterLocalPushs] Push can't use because of age gate under 13 rule.")
                return@launch
            }

            LocalPushProviderAdapter.getInstance().unregisterLocalPushes(noticeIDs)
        }
    }

    /**
     * 전체 로컬 푸시 해제
     */
    fun unregisterAllLocalPush() {
        // Like the single unregister call, this ends silently under the age gate and otherwise
        // asks the adapter to clear every local push.
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterAllLocalPush]")

            if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
                LoggerImpl.i(Push.TAG, "[unregisterAllLocalPush] Push can't use because of age gate under 13 rule.")
                return@launch
            }

            LocalPushProviderAdapter.getInstance().unregisterAllLocalPush()
        }
    }

}

/*
 * Exposes local and remote push as static APIs. Each method logs the call through LoggerImpl,
 * hands its arguments unchanged to PushImpl, then logs the return with an empty message once
 * PushImpl's call has returned. Results come back through single-method listeners that receive a
 * ResultAPI and a nullable data model. RemotePush carries two consent flags, PushSetting carries
 * two foreground flags, and LocalPush holds a notification's fields, which it can fill from JSON
 * or copy from another instance.
 */
package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushImpl
import java.io.Serializable
import org.json.JSONObject

/**
 * 로컬 Push 및 원격 Push 관련 API 제공
 */
object Push {
    @JvmStatic
    val TAG = "Push"

    /**
     * 원격 Push를 위한 토큰 객체
     */
    class RemotePush : DataModel {
        constructor(agreeNotice: Boolean, agreeNight: Boolean) : super() {
            isAgreeNotice = agreeNotice
            isAgreeNight = agreeNight
        }

        /**
         * The no-arg form turns on notice consent only; night consent stays false. The property
         * initializers declared below run before this body, so this assignment is not overwritten
         * by the `= false` default.
         */
        constructor() : super() {
            isAgreeNotice = true
        }

        var isAgreeNotice = false
        var isAgreeNight = false
    }

    /**
     * 원격 Push를 받기 위한 본인의 토큰을 받기 위해 전달하는 Listener
     */
    fun interface RemotePushListener {
        /**
         * remotePush is nullable, so implementations must check it before reading the flags.
         */
        fun onPushToken(
            result: ResultAPI,
            remotePush: RemotePush?
        )
    }

    /**
     * 로컬 Push 등록 정보
     */
    open class LocalPush : DataModel(), Serializable {
        var noticeID = 0
        var title = ""
        var msg = ""
        var after: Long = 0
        var groupId = ""
        var bigmsg = ""
        var ticker = ""
        var type = ""
        var icon = ""
        var sound = ""
        var active = ""
        var broadcastAction = ""
        var buckettype = 0
        /**
         * The default of 6 matches the fallback used when JSON lacks "bucketsize", so both paths
         * give the same value.
         */
        var bucketsize = 6
        var bigpicture = ""
        var icon_color = ""

        /**
         * Every field is overwritten, so keys missing from the JSON reset fields to 0 or the empty
         * string rather than keeping earlier values. The exceptions are after, which falls back to
         * 0, and bucketsize, which falls back to 6. For example, {"title":"Hi"} gives title "Hi",
         * msg "", noticeID 0 and bucketsize 6.
         */
        fun setData(jsonPushData: JSONObject) {
            noticeID = jsonPushData.optInt("noticeID")
            title = jsonPushData.optString("title")
            msg = jsonPushData.optString("msg")
            after = jsonPushData.optLong("after", 0)
            groupId = jsonPushData.optString("groupId")
            bigmsg = jsonPushData.optString("bigmsg")
            ticker = jsonPushData.optString("ticker")
            type = jsonPushData.optString("type")
            icon = jsonPushData.optString("icon")
            sound = jsonPushData.optString("sound")
            active = jsonPushData.optString("active")
            broadcastAction = jsonPushData.optString("broadcastAction")
            buckettype = jsonPushData.optInt("buckettype", 0)
            bucketsize = jsonPushData.optInt("bucketsize", 6)
            bigpicture = jsonPushData.optString("bigpicture")
            icon_color = jsonPushData.optString("icon_color")
        }

        /**
         * Copies the same 16 fields as the JSON overload; a new field must be added to both
         * overloads or it will be dropped.
         */
        fun setData(localPush: LocalPush) {
            noticeID = localPush.noticeID
            title = localPush.title
            msg = localPush.msg
            after = localPush.after
            groupId = localPush.groupId
            bigmsg = localPush.bigmsg
            ticker = localPush.ticker
            type = localPush.type
            icon = localPush.icon
            sound = localPush.sound
            active = localPush.active
            broadcastAction = localPush.broadcastAction
            buckettype = localPush.buckettype
            bucketsize = localPush.bucketsize
            bigpicture = localPush.bigpicture
            icon_color = localPush.icon_color
        }

        companion object {
            /**
             * A const in the companion becomes a static field on LocalPush, which is where Java
             * serialization looks for it. Changing the value makes earlier serialized LocalPush
             * data fail to deserialize.
             */
            private const val serialVersionUID = 6567070215768967L
        }
    }

    /**
     * 로컬 Push 등록시 전달 결과를 얻기위해 전달하는 Listener
     */
    fun interface LocalPushListener {
        fun onRegisterLocalPush(
            result: ResultAPI,
            localPush: LocalPush?
        )
    }

    /**
     * 포그라운드 Push 수신시 Push 수신 여부를 알기위해 전달하는 Listener
     */
    fun interface PushSettingListener {
        fun onPushSetting(
            result: ResultAPI,
            pushSetting: PushSetting?
        )
    }

    /**
     * 포그라운드 Push 수신을 위한 설정 객체
     */
    class PushSetting : DataModel {
        var isLocalPushEnabledWhileRunning = false
        var isRemotePushEnabledWhileRunning = false

        constructor() : super()

        /**
         * The parameters run remote first, then local, which is the reverse of the field
         * declaration order; positional callers must follow the parameter order.
         */
        constructor(
            remotePushEnabledWhileRunning: Boolean,
            localPushEnabledWhileRunning: Boolean
        ) : super() {
            isLocalPushEnabledWhileRunning = localPushEnabledWhileRunning
            isRemotePushEnabledWhileRunning = remotePushEnabledWhileRunning
        }
    }

    /**
     * 로컬 Push를 등록하기 위한 API
     */
    @JvmStatic
    fun registerLocalPush(localPush: LocalPush, listener: LocalPushListener) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("localPush = %s, listener = %s", localPush.toString(), listener)
        )
        PushImpl.registerLocalPush(localPush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로컬 Push를 전체 해제하기 위한 API
     */
    @JvmStatic
    fun unregisterAllLocalPushes() {
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.unregisterAllLocalPush()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 특정 로컬 Push 해제를 위한 API
     */
    @JvmStatic
    fun unregisterLocalPush(noticeID: Int) {
        LoggerImpl.apiCalledLog(TAG, String.format("localPush = %s", noticeID))
        PushImpl.unregisterLocalPush(noticeID)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로컬 Push를 일괄 해제하는 API(ArrayList)
     */
    @JvmStatic
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        // A null or empty list is forwarded to PushImpl as is, and the IDs are not written to the
        // call log.
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.unregisterLocalPushes(noticeIDs)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 원격 Push를 받기 위한 사용자 동의 요청 API
     */
    @JvmStatic
    fun requestPushPermission() {
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.requestPushPermission()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 현재 적용된 푸시 설정 값을 조회하기 위한 API
     */
    @JvmStatic
    fun getForegroundPush(listener: PushSettingListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PushImpl.getForegroundPush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 원격 Push에 대한 Push 토큰을 수신 받기 위한 API
     */
    @JvmStatic
    fun getRemotePush(listener: RemotePushListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PushImpl.getRemotePush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 원격 Push에 대해 홍보성 알림 및 야간수신 동의 여부를 설정하기 위한 API
     */
    @JvmStatic
    fun setRemotePush(
        remotePush: RemotePush?,
        listener: RemotePushListener
    ) {
        // With a null remotePush, the safe call yields null and %s prints "null", so the log still
        // records the call.
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "pushToken = %s, listener = %s",
                remotePush?.toString(),
                listener
            )
        )
        // A null remotePush is passed through; the public API does not replace it with a default
        // RemotePush.
        PushImpl.setRemotePush(remotePush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로컬 Push 및 원격 Push에 대하여 수신동의 여부를 설정하기 위한 API
     */
    @JvmStatic
    fun setForegroundPush(
        pushSetting: PushSetting,
        listener: PushSettingListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "pushSetting = %s, listener = %s",
                pushSetting.toString(),
                listener
            )
        )
        PushImpl.setForegroundPush(pushSetting, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
}

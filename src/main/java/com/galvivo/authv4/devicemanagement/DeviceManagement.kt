/*
 * Decides whether the signed-in account may keep using this device under a device-limit service,
 * and drives the guide screens when it may not. The public entry points funnel into
 * innerCheckDevice. It reads the service flag and device limit from configuration metadata,
 * derives a per-install device key, and then runs two server lookups in parallel: the caller's own
 * device sequence and the account's registered device list. The outcome picks one branch: an error
 * guide, a subscription guide, success for an already registered device, the over-limit flow, or
 * new-device registration. Preferences record which account ids have already passed the
 * subscription guide, and a separate file holds the random per-install UUID behind the key.
 */
package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.galvivo.Logger
import com.galvivo.ResultAPI
import com.galvivo.authv4.devicemanagement.serviceflow.A1_SubscriptionGuide
import com.galvivo.authv4.devicemanagement.serviceflow.B1_NotRegisteredDevice
import com.galvivo.authv4.devicemanagement.serviceflow.B2_DevicesExceeded
import com.galvivo.authv4.devicemanagement.serviceflow.C0_GuestErrorGuide
import com.galvivo.authv4.devicemanagement.serviceflow.C1_DeviceManagementInfo
import com.galvivo.authv4.devicemanagement.serviceflow.ErrorGuideListener
import com.galvivo.authv4.devicemanagement.ui.A6_ErrorGuideUi
import com.galvivo.authv4.devicemanagement.ui.model.DeviceInfo
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.PropertyManager
import com.galvivo.core.StringUtil
import com.galvivo.module.ModuleCheckName
import com.galvivo.protocol.authv4.DeviceGet
import com.galvivo.protocol.authv4.DeviceGetSeq
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DeviceManagement : com.galvivo.module.interfaces.authv4.DeviceManagement {
    private const val DEVICE_MGT_FLAG = "authv4.device_mgt_flag"
    private const val DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE = "authv4.device_mgt_subscription_guide_done" // comma separated vids
    private const val DEVICE_MGT_APP_VERSION = "authv4.device_mgt_app_version"

    /**
     * Lazy, so the key is computed once per process; removeKey only changes the key that a later
     * process will derive.
     */
    val key by lazy { getDeviceKey() }

    /**
     * Metadata wins when it holds a recognised value, and a true value is also persisted.
     * Otherwise the persisted "1" keeps the service on. For example, metadata missing (read as "")
     * with stored "1" gives true, and with nothing stored gives null, which innerCheckDevice
     * treats like false.
     */
    internal val mgtFlag: Boolean? get() {
        var mgtFlag = Configuration.metaData?.opt("device_mgt_flag")?.toString()?.takeIf { it != "null" } ?: ""
        val recentFlag = Property.INSTANCE.getValue(DEVICE_MGT_FLAG)
        Logger.d("[DeviceManagement] getMgtFlag: $mgtFlag, recent: $recentFlag")
        return when (mgtFlag) {
            "0", "false", "FALSE" -> false
            "1", "true", "TRUE" -> { Property.INSTANCE.setValue(DEVICE_MGT_FLAG, "1"); Property.INSTANCE.writeProperties(); true }
            else -> if (recentFlag == "1") true else null
        }
    }

    /**
     * Falls back to 1 when the metadata is absent, the string "null", or not an integer, so "3"
     * gives 3 and "abc" gives 1.
     */
    internal val mgtCount get() = Configuration.metaData?.opt("device_mgt_count")?.toString()?.takeIf { it != "null" }?.toIntOrNull() ?: 1
    /**
     * Set by each check from the sequence lookup, or null when that lookup's resultCode is
     * non-zero; it is used to find this device in the registered list.
     */
    internal var mySeq: String? = null

    // key = sha256(FINGERPRINT)[0..15] + sha256(uuid)[16..31]
    private fun getDeviceKey(): String {
        Logger.i("[DeviceManagement] getDeviceKey")
        return try {
            val key = PropertyManager.getInstance("hivedevicemgt.dat").let {
                // The UUID is created and written to the file only the first time, so the key
                // stays stable across launches until removeKey deletes it.
                var uuid = it.get("key") ?: ""
                if (uuid.isBlank()) {
                    uuid = UUID.randomUUID().toString()
                    it.set("key", uuid)
                    it.write()
                }
                uuid
            }
            val keyBytes = ByteArray(32)
            Crypto.sha256(Build.FINGERPRINT.toByteArray())?.copyInto(keyBytes, 0, 0, 16)
            Crypto.sha256(key.toByteArray())?.copyInto(keyBytes, 16, 16, 32)
            StringUtil.toHexString(keyBytes)
        } catch (e: Throwable) {
            Logger.e("[DeviceManagement] getDeviceKey exception: $e")
            null
        }.also { Logger.d("[DeviceManagement] getDeviceKey: $it") } ?: Crypto.sha256(Configuration.analyticsId.toByteArray())?.let { StringUtil.toHexString(it) }.also { Logger.d("[DeviceManagement] getDeviceKey 2nd: $it") } ?: "".also { Logger.w("[DeviceManagement] getDeviceKey 3rd: $it") }
    }

    /**
     * Accepts either key shape getDeviceKey can produce: one containing the 32-hex-character
     * fingerprint half, or the exact analyticsId hash fallback. Any exception counts as a
     * mismatch.
     */
    internal fun verifyKey(oldKey: String): Boolean {
        try {
            val srcBytes = ByteArray(16)
            val fingerprint = Crypto.sha256(Build.FINGERPRINT.toByteArray())
            if (fingerprint != null) {
                System.arraycopy(fingerprint, 0, srcBytes, 0, srcBytes.size)
            }
            val srcStr = StringUtil.toHexString(srcBytes) ?: " "

            Logger.d("[DeviceManagement] verifyKey srcStr: $srcStr")
            Logger.d("[DeviceManagement] verifyKey oldKey: $oldKey")
            if(oldKey.contains(srcStr)) {
                Logger.d("[DeviceManagement] verifyKey true")
                return true
            }

            val temp = Crypto.sha256(Configuration.analyticsId.toByteArray())?.let { StringUtil.toHexString(it) }
            val result = oldKey == temp
            Logger.d("[DeviceManagement] verifyKey $result")
            return result
        }catch(e : Throwable){
            Logger.e("[DeviceManagement] verifyKey exception: $e")
            return false
        }
    }

    internal fun removeKey() {
        Logger.e("[DeviceManagement] removeKey")
        PropertyManager.getInstance("hivedevicemgt.dat").apply {
            remove("key")
            write()
        }
    }

    /**
     * The stored value looks like "a,b,", which splits into "a", "b" and an empty entry; rejecting
     * blank ids keeps that trailing empty entry from ever matching.
     */
    internal fun isSubscriptionGuideDoneUser(id: String?): Boolean
        = !id.isNullOrBlank() && Property.INSTANCE.getValue(DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE)?.takeIf { it.isNotBlank() }?.split(",")?.contains(id) == true

    /**
     * Appends the id with a trailing comma, records the current app version next to it, and writes
     * both to storage at once.
     */
    internal fun joinSubscriptionGuideDoneUser(id: String?) {
        if (id.isNullOrBlank() || isSubscriptionGuideDoneUser(id)) return
        Property.INSTANCE.setValue(DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE, (Property.INSTANCE.getValue(DEVICE_MGT_SUBSCRIPTION_GUIDE_DONE) ?: "") + id + ",")
        Property.INSTANCE.setValue(DEVICE_MGT_APP_VERSION, Android.appVersion)
        Property.INSTANCE.writeProperties()
    }

    internal fun getHiveLocaleDateFormat(context: Context): DateFormat {
        // The pattern comes from a localized resource; if SimpleDateFormat rejects it, the fixed
        // US pattern is used instead.
        val pattern = context.getString(R.string.hive_device_management_153_2)
        return runCatching { SimpleDateFormat(pattern, Locale.US) }.getOrNull() ?: SimpleDateFormat("MM-dd-yyyy", Locale.US)
    }

    /**
     * The country is compared case-insensitively, so "cn" also hides support.
     */
    internal fun hideCustomerSupport(): Boolean = Configuration.hiveCountry.uppercase(Locale.US) == "CN"

    override fun checkDevice(
        activity: Activity,
        account: HiveAccount?,
        disableSubscriptionGuide: Boolean,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String?,
        listener: (hiveResult: ResultAPI) -> Unit
    ) {
        // Runs the check without the show-specific behaviour and forwards only the result.
        innerCheckDevice(activity, account, false, disableSubscriptionGuide, phoneCode, phoneNumber, signature) { result, _, _, _ ->
            listener(result)
        }
    }

    override fun show(
        activity: Activity,
        account: HiveAccount,
        disableSubscriptionGuide: Boolean,
        listener: (hiveResult: ResultAPI) -> Unit
    ) {
        Logger.i("[DeviceManagement] show $account")
        // 디바이스 관리 기기 정보 플로우
        innerCheckDevice(activity, account, true, disableSubscriptionGuide) { result, deviceGetResponse, registeredDevice, lastDate ->
            if (result.isSuccess
                && deviceGetResponse != null && !registeredDevice.isNullOrEmpty()) {
                Logger.d("[DeviceManagement] show c1 deviceManagementInfo flow")
                C1_DeviceManagementInfo(activity, account, deviceGetResponse.phoneCode, deviceGetResponse.phoneNumber, registeredDevice!!.toMutableList(), lastDate) { _, _ -> listener(ResultAPI()) }.start()
            } else
                listener(result)
        }
    }

    /**
     * The listener's last Int is mgtCount on the path where this device is already registered and
     * 1 on every other path. Apart from the early sign-in failure, results are delivered on the
     * main thread.
     */
    internal fun innerCheckDevice(
        activity: Activity,
        account: HiveAccount?,
        isShowApi: Boolean,
        disableSubscriptionGuide: Boolean,
        phoneCode: String? = null,
        phoneNumber: String? = null,
        signature: String? = null,
        listener: (hiveResult: ResultAPI, deviceGetResponse: DeviceGet.DeviceGetResponse?, registeredDevice: List<DeviceInfo>?, lastDate: Int) -> Unit
    ) {
        Logger.i("[DeviceManagement] CheckDevice $account\nsignature: $signature")
        // This failure is reported synchronously on the caller's thread, before any coroutine
        // starts.
        if (account?.vid == null || account.vidSession == null)
            return listener(ResultAPI(-1, ResultAPI.Code.AuthV4NeedSignIn), null, null, 1)

        // 디바이스 관리 서비스 체크 플로우
        CoroutineScope(Dispatchers.IO).launch {
            // A false flag and an undecided (null) flag both report success without contacting the
            // server.
            when (mgtFlag) {
                true -> {}
                false -> {
                    withContext(Dispatchers.Main) { listener(ResultAPI(), null, null, 1) }
                    return@launch
                }
                else -> {
                    withContext(Dispatchers.Main) { listener(ResultAPI(), null, null, 1) }
                    return@launch
                }
            }

            // 디바이스 키 검증 플로우
            if (!verifyKey(key))
                removeKey()

            // 단말 인증 플로우
            val getSeqAsync = async { DeviceManagementNetwork.deviceGetSeq(account, key) }
            val getAsync = async { DeviceManagementNetwork.deviceGet(account) }
            val deviceGetSeqResponse = getSeqAsync.await()
            mySeq = if (deviceGetSeqResponse.resultCode == 0) deviceGetSeqResponse.seq else null
            val deviceGetResponse = getAsync.await()

            // 서비스 가입유저 플로우
            if (deviceGetResponse.resultCode != 0) {
                // Any non-zero code other than 3102 ends in the error guide, and the check fails
                // with that code whatever the user does there. Code 3102 leads to the
                // subscription-guide branches below.
                if (deviceGetResponse.resultCode != 3102) {
                    Logger.d("[DeviceManagement] CheckDevice a6 error flow, login failed")
                    (A6_ErrorGuideUi(activity, deviceGetResponse.resultCode.toString(), hideCustomerSupport())).let { a6 ->
                        // However the guide is left, the check fails with the server's code.
                        a6.show(ErrorGuideListener({ listener(ResultAPI(-8, ResultAPI.Code.AuthV4ServerResponseError, "[DeviceManagement] device get: ${deviceGetResponse.resultCode}"), null, null, 1) }, a6, activity))
                    }
                } else if (disableSubscriptionGuide) {
                    Logger.d("[DeviceManagement] CheckDevice under 13 age or guest user. skip subscription guide.")
                    if (isShowApi) {
                        C0_GuestErrorGuide(activity) { Handler(Looper.getMainLooper()).post { listener(ResultAPI(), null, null, 1) } }.start()
                    } else
                        Handler(Looper.getMainLooper()).post { listener(ResultAPI(), null, null, 1) }
                } else if (isSubscriptionGuideDoneUser(account.vid) && !isShowApi) { // 가입유저는 최초 화면 이후로 더 안보이게 막음.
                    Logger.d("[DeviceManagement] CheckDevice first subscription guide done user")
                    Handler(Looper.getMainLooper()).post { listener(ResultAPI(), null, null, 1) }
                } else {
                    Logger.d("[DeviceManagement] CheckDevice a1 subscription guide flow")
                    // The user is marked done before the guide starts, so a later checkDevice
                    // skips the guide even if it was abandoned.
                    joinSubscriptionGuideDoneUser(account.vid)
                    A1_SubscriptionGuide(activity, account, phoneCode, phoneNumber, signature) {
                        // After a successful guide from show, the device list is fetched again and
                        // that fresh response is returned.
                        if (it && isShowApi)
                            CoroutineScope(Dispatchers.IO).launch { // 플로우 흐름에 최종 결과는 조회로 받음
                                val response = DeviceManagementNetwork.deviceGet(account)
                                withContext(Dispatchers.Main) { listener(ResultAPI(), response, null, 1) }
                            }
                        else
                            Handler(Looper.getMainLooper()).post { listener(ResultAPI(), null, null, 1) }
                    }.start()
                }
                return@launch
            }
            // A successful lookup also marks the user, so the guide is never offered to them
            // through checkDevice later.
            joinSubscriptionGuideDoneUser(account.vid)

            // 기등록 단말 체크 플로우 (Device Management List)
            val registeredDevice = ArrayList<DeviceInfo>()
            // Entries that are not JSON objects, or whose DeviceInfo construction throws, are
            // skipped silently.
            deviceGetResponse.device?.let { json -> for (i in 0 until json.length()) json.optJSONObject(i)?.let { runCatching { registeredDevice.add(DeviceInfo(it))} } }

            // seq 가 동일한 단말의 경우, 내 기기이므로 진행
            registeredDevice.firstOrNull { it.seq == mySeq }
            ?.let {
                Logger.d("[DeviceManagement] CheckDevice existDeviceKey")
                withContext(Dispatchers.Main) { listener(ResultAPI(), deviceGetResponse, registeredDevice, mgtCount) }
                return@launch
            } ?: run {
                // This is reached only when the device is not in the list. For example, with
                // mgtCount 1 and one other registered device, 1 >= 1 leads to the over-limit flow.
                if (registeredDevice.size >= mgtCount) {
                    Logger.d("[DeviceManagement] CheckDevice b2 devices exceed guide flow")
                    // If the user proceeds, the whole check runs again in a new coroutine, with
                    // the caller's phone data and signature either kept or cleared as the flow
                    // requests. Declining fails with AuthV4NotRegisteredDevice.
                    B2_DevicesExceeded(activity, account, deviceGetResponse.phoneCode, deviceGetResponse.phoneNumber, registeredDevice, mgtCount) { proceed, clearParams ->
                        if (proceed)
                            if (clearParams)
                                innerCheckDevice(activity, account, isShowApi, disableSubscriptionGuide, null, null, null, listener)
                            else
                                innerCheckDevice(activity, account, isShowApi, disableSubscriptionGuide, phoneCode, phoneNumber, signature, listener)
                        else
                            Handler(Looper.getMainLooper()).post { listener(ResultAPI(-8, ResultAPI.Code.AuthV4NotRegisteredDevice), null, null, 1) }
                    }.start()
                    return@launch
                }
            }

            // 새 기기 등록 플로우
            Logger.d("[DeviceManagement] CheckDevice b1 not registered device flow")
            // Reached when fewer than mgtCount devices are registered. The boolean from the
            // registration flow maps to success or to AuthV4NotRegisteredDevice.
            B1_NotRegisteredDevice(activity, account, deviceGetResponse.phoneCode, deviceGetResponse.phoneNumber, signature){
                Handler(Looper.getMainLooper()).post {
                    if (it)
                        listener(ResultAPI(), null, null, 1)
                    else
                        listener(ResultAPI(-8, ResultAPI.Code.AuthV4NotRegisteredDevice), null, null, 1)
                }
            }.start()
        }
    }

    /**
     * Reports this module's name and version string for module checks.
     */
    override fun getVersionInfo(): Map<String, String> = mutableMapOf<String, String>().also { it[ModuleCheckName.hive_Authv4_Device_Management] = "25.8.0" }
}

/*
 * Builds and sends the authv4 SMS-verification and device-management requests, with one function
 * for each endpoint. Each function creates a fresh Protocol typed to its endpoint. It copies
 * credentials from the given HiveAccount, then adds the app id and its own parameters. Most
 * functions send through request with a callback and pass only the response object to the
 * listener. deviceGet and deviceGetSeq call request() with no callback and return its response
 * directly. The object holds no fields, so calls share no state here.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.base.Android
import com.galvivo.core.HiveKeys
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.DeviceAdd
import com.galvivo.protocol.authv4.DeviceDelete
import com.galvivo.protocol.authv4.DeviceDeleteUser
import com.galvivo.protocol.authv4.DeviceGet
import com.galvivo.protocol.authv4.DeviceGetSeq
import com.galvivo.protocol.authv4.DeviceModify
import com.galvivo.protocol.authv4.DeviceModifyUser
import com.galvivo.protocol.authv4.DeviceSetUser
import com.galvivo.protocol.authv4.SmsSend
import com.galvivo.protocol.authv4.SmsVerify
import com.galvivo.standalone.HiveLifecycle

object DeviceManagementNetwork {

    /**
     * Sends the received code together with the signature for checking; unlike the device
     * functions, it never adds the account's did. Both values are non-null and are sent as given.
     */
    fun smsVerify(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        code: String,
        listener: (SmsVerify.SmsVerifyResponse) -> Unit
    ) {
        Protocol<SmsVerify>().apply {
            account.run {
                // The header, player id and vid type are set only as a group: with no vid session,
                // none of the three is sent. The !! restates the null check for the property read
                // inside run.
                if (vidSession != null) {
                    setHeader(HiveKeys.KEY_Authorization, vidSession!!)
                    setParam(HiveKeys.KEY_player_id, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                }

                // The OAuth token is applied independently of the vid session, so a request may
                // carry either credential, both or neither.
                oauthToken?.apply { setOauthToken(this) }
            }

            // The app id is read from the global Configuration on every call rather than stored,
            // so it reflects the value current at send time.
            setParam(HiveKeys.KEY_appid, com.galvivo.core.Configuration.appId)
            setParam(HiveKeys.KEY_signature, signature)
            setParam(HiveKeys.KEY_code, code)
        }.request { listener(it.response) }
    }

    /**
     * Sends an SMS for the device flow; phone fields are optional, while useApi is passed through
     * unchanged.
     */
    fun smsSend(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        useApi: String,
        listener: (SmsSend.SmsSendResponse) -> Unit
    ) {
        Protocol<SmsSend>().apply {
            account.run {
                if (vidSession != null) {
                    setHeader(HiveKeys.KEY_Authorization, vidSession!!)
                    setParam(HiveKeys.KEY_player_id, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                }

                oauthToken?.apply { setOauthToken(this) }
            }

            setParam(HiveKeys.KEY_appid, com.galvivo.core.Configuration.appId)
            // A blank phone code or number counts as absent and its key is left out. For example,
            // "   " adds no parameter, while " 82" is sent as is because the value is tested, not
            // trimmed.
            phoneCode?.let{ if (it.isBlank()) null else it }?.apply { setParam(HiveKeys.KEY_phone_code, this) }
            phoneNumber?.let { if (it.isBlank()) null else it }?.apply { setParam(HiveKeys.KEY_phone_number, this) }
            // The type is fixed to DEVICE for every SMS sent through this object.
            setParam(HiveKeys.KEY_type, "DEVICE")
            setParam(HiveKeys.KEY_use_api, useApi)
        }.request { listener(it.response) }
    }

    /**
     * Registers the phone owner for this device and also sends the account's did. signature,
     * deviceKey and deviceName are nullable and go straight to setParam with no blank check,
     * unlike the phone fields.
     */
    fun deviceSetUser(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String?,
        deviceKey: String?,
        deviceName: String?,
        listener: (DeviceSetUser.DeviceSetUserResponse) -> Unit
    ) {
        Protocol<DeviceSetUser>().apply {
            account.run {
                if (vidSession != null) {
                    setHeader(HiveKeys.KEY_Authorization, vidSession!!)
                    setParam(HiveKeys.KEY_player_id, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                }

                oauthToken?.apply { setOauthToken(this) }
                did?.apply { setParam(HiveKeys.KEY_did, this) }
            }

            setParam(HiveKeys.KEY_appid, com.galvivo.core.Configuration.appId)
            phoneCode?.let{ if (it.isBlank()) null else it }?.apply { setParam(HiveKeys.KEY_phone_code, this) }
            phoneNumber?.let { if (it.isBlank()) null else it }?.apply { setParam(HiveKeys.KEY_phone_number, this) }
            setParam(HiveKeys.KEY_signature, signature)
            setParam(HiveKeys.KEY_device_key, deviceKey)
            // The OS and device model come from the running platform, not from the caller, so they
            // always describe the current device.
            setParam(HiveKeys.KEY_os, com.galvivo.core.Platform.platform)
            setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            setParam(HiveKeys.KEY_device_name, deviceName)
        }.request { listener(it.response) }
    }

    /**
     * Takes the same arguments as deviceSetUser and builds the same parameter set, except that
     * signature is non-null. Only the endpoint type DeviceModifyUser differs.
     */
    fun deviceModifyUser(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String,
        deviceKey: String?,
        deviceName: String?,
        listener: (DeviceModifyUser.DeviceModifyUserResponse) -> Unit
    ) {
        Protocol<DeviceModifyUser>().apply {
            account.run {
                if (vidSession != null) {
                    setHeader(HiveKeys.KEY_Authorization, vidSession!!)
                    setParam(HiveKeys.KEY_player_id, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                }

                oauthToken?.apply { setOauthToken(this) }
                did?.apply { setParam(HiveKeys.KEY_did, this) }
            }

            setParam(HiveKeys.KEY_appid, com.galvivo.core.Configuration.appId)
            phoneCode?.let{ if (it.isBlank()) null else it }?.apply { setParam(HiveKeys.KEY_phone_code, this) }
            phoneNumber?.let { if (it.isBlank()) null else it }?.apply { setParam(HiveKeys.KEY_phone_number, this) }
            setParam(HiveKeys.KEY_signature, signature)
            setParam(HiveKeys.KEY_device_key, deviceKey)
            setParam(HiveKeys.KEY_os, com.galvivo.core.Platform.platform)
            setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            setParam(HiveKeys.KEY_device_name, deviceName)
        }.request { listener(it.response) }
    }

    /**
     * Adds the current device with its key and name; all arguments are non-null and no phone
     * parameters are sent.
     */
    fun deviceAdd(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        deviceKey: String,
        deviceName: String,
        listener: (DeviceAdd.DeviceAddResponse) -> Unit
    ) {
        Protocol<DeviceAdd>().apply {
            account.run {
                if (vidSession != null) {
                    setHeader(HiveKeys.KEY_Authorization, vidSession!!)
                    setParam(HiveKeys.KEY_player_id, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                }

                oauthToken?.apply { setOauthToken(this) }
                did?.apply { setParam(HiveKeys.KEY_did, this) }
            }

            setParam(HiveKeys.KEY_appid, com.galvivo.core.Configuration.appId)
            setParam(HiveKeys.KEY_signature, signature)
            setParam(HiveKeys.KEY_device_key, deviceKey)
            setParam(HiveKeys.KEY_os, com.galvivo.core.Platform.platform)
            setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            setParam(HiveKeys.KEY_device_name, deviceName)
        }.request { listener(it.response) }
    }

    /**
     * Sends only credentials, the did and the app id, and returns the response object. The result
     * is available only once request() returns, not through a listener.
     */
    fun deviceGet(
        account: HiveLifecycle.HiveAccount
    ) : DeviceGet.DeviceGetResponse {
        return Protocol<DeviceGet>().apply {
            account.run {
                if (vidSession != null) {
                    setHeader(HiveKeys.KEY_Authorization, vidSession!!)
                    setParam(HiveKeys.KEY_player_id, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                }

                oauthToken?.apply { setOauthToken(this) }
                did?.apply { setParam(HiveKeys.KEY_did, this) }
            }

            setParam(HiveKeys.KEY_appid, com.galvivo.core.Configuration.appId)
        }.request().response
    }

    /**
     * Renames a device that is identified by seq instead of by device key.
     */
    fun deviceModify(
        account: HiveLifecycle.HiveAccount,
        seq: String,
        deviceName: String,
        listener: (DeviceModify.DeviceModifyResponse) -> Unit
    ) {
        Protocol<DeviceModify>().apply {
            account.run {
                if (vidSession != null) {
                    setHeader(HiveKeys.KEY_Authorization, vidSession!!)
                    setParam(HiveKeys.KEY_player_id, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                }

                oauthToken?.apply { setOauthToken(this) }
                did?.apply { setParam(HiveKeys.KEY_did, this) }
            }

            setParam(HiveKeys.KEY_appid, com.galvivo.core.Configuration.appId)
            setParam(HiveKeys.KEY_seq, seq)
            setParam(HiveKeys.KEY_device_name, deviceName)
        }.request { listener(it.response) }
    }

    /**
     * Looks up by deviceKey and, like deviceGet, returns the response straight from request()
     * instead of using a callback.
     */
    fun deviceGetSeq(
        account: HiveLifecycle.HiveAccount,
        deviceKey: String
    ) : DeviceGetSeq.DeviceGetSeqResponse {
        return Protocol<DeviceGetSeq>().apply {
            account.run {
                if (vidSession != null) {
                    setHeader(HiveKeys.KEY_Authorization, vidSession!!)
                    setParam(HiveKeys.KEY_player_id, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                }

                oauthToken?.apply { setOauthToken(this) }
                did?.apply { setParam(HiveKeys.KEY_did, this) }
            }

            setParam(HiveKeys.KEY_appid, com.galvivo.core.Configuration.appId)
            setParam(HiveKeys.KEY_device_key, deviceKey)
        }.request().response
    }

    /**
     * Beyond the credentials and app id, this sends only the signature, with no device key, seq or
     * phone fields.
     */
    fun deviceDeleteUser(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        listener: (com.galvivo.protocol.authv4.DeviceDeleteUser.DeviceDeleteUserResponse) -> Unit
    ) {
        Protocol<DeviceDeleteUser>().apply {
            account.run {
                if (vidSession != null) {
                    setHeader(HiveKeys.KEY_Authorization, vidSession!!)
                    setParam(HiveKeys.KEY_player_id, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                }

                oauthToken?.apply { setOauthToken(this) }
                did?.apply { setParam(HiveKeys.KEY_did, this) }
            }

            setParam(HiveKeys.KEY_appid, com.galvivo.core.Configuration.appId)
            setParam(HiveKeys.KEY_signature, signature)
        }.request { listener(it.response) }
    }

    /**
     * Deletes the device identified by seq. Unlike deviceDeleteUser, it sends no signature.
     */
    fun deviceDelete(
        account: HiveLifecycle.HiveAccount,
        seq: String,
        listener: (com.galvivo.protocol.authv4.DeviceDelete.DeviceDeleteResponse) -> Unit
    ) {
        Protocol<DeviceDelete>().apply {
            account.run {
                if (vidSession != null) {
                    setHeader(HiveKeys.KEY_Authorization, vidSession!!)
                    setParam(HiveKeys.KEY_player_id, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                }

                oauthToken?.apply { setOauthToken(this) }
                did?.apply { setParam(HiveKeys.KEY_did, this) }
            }

            setParam(HiveKeys.KEY_appid, com.galvivo.core.Configuration.appId)
            setParam(HiveKeys.KEY_seq, seq)
        }.request { listener(it.response) }
    }
}

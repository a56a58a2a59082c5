/*
 * Keeps the signed-in player's info and OAuth token pair in one process-wide object, persisted as
 * string values in Property and saved with writeProperties after each change. Assigning playerInfo
 * sends a freshly built HiveAccount to HiveLifecycle, so every write, remove or reset is reflected
 * there. A second map, keyed by player id as text, holds serialized info for each player known on
 * this device. It is restored from Property at init and saved in its toString form, which
 * parseStringToMap reads back. refreshWithResultApi trades the stored refresh token for a new pair
 * and saves it through writeToken.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.standalone.HiveLifecycle
import java.io.Serializable
import com.galvivo.protocol.authv4.OauthToken as OauthTokenRequest

object AuthV4Account : OauthToken(), Serializable {

    var playerInfo: AuthV4.PlayerInfo? = null
        /**
         * The field is assigned before toHiveAccount runs, so HiveLifecycle receives an account
         * built from the new value; with null, only vidType is set.
         */
        private set(value) {
            field = value
            toHiveAccount().let {
                HiveLifecycle.setAccount(it)
            }
        }

    /**사용자가 이 디바이스에서 로그인했던 계정 정보들*/
    var storedPlayerInfos: HashMap<String, String> = hashMapOf()
        private set

    init {
        // The stored string is the map's toString output, for example "{12=a, 34=b}".
        Property.INSTANCE.getValue(STORED_PLAYER_INFOS)?.let {
            storedPlayerInfos = parseStringToMap(it)
        }
    }

    /**
     * 예: 2213131=값1, 2131=값2...
     */
    private fun parseStringToMap(input: String): HashMap<String, String> {
        return input
            .removePrefix("{")
            .removeSuffix("}")
            .let {
                // An empty map saved as "{}" strips to "", so an empty map is returned instead of
                // splitting.
                if (it.isBlank()) return hashMapOf()
                // "12=a, 34=b" splits into ["12","a"] and ["34","b"], giving the entries 12→a and
                // 34→b.
                return it.split(", ").map { it.split("=") }
                    .associate { Pair(it[0], it[1]) }
                    .let { HashMap(it) }
            }
    }

    /**
     * Returning the object itself keeps deserialization from producing a second instance of the
     * singleton.
     */
    private fun readResolve(): Any {
        return AuthV4Account
    }

    private fun updatePlayerInfoList() {
        val playerInfo = playerInfo ?: return

        // Only players already on the device list get their entry refreshed; a new player is added
        // only through writePlayerInfoList.
        if (playerInfo.playerId in getAccountPlayerIdList()) {
            writePlayerInfoList()
        }
    }

    private const val CLIENT_ACCESS_TOKEN = "authv4.client_access_token"
    private const val CLIENT_REFRESH_TOKEN = "authv4.client_refresh_token"
    private const val PLAYER_INFO_SERIALIZE = "authv4.player_info_json"
    private const val STORED_PLAYER_INFOS = "authv4.stored_player_infos"

    /**
     * 사용자가 이 디바이스에서 로그인했던 계정 리스트
     */
    fun getAccountPlayerIdList(): ArrayList<Long> {
        // Each key is parsed with toLong, and the order follows HashMap iteration.
        return ArrayList(storedPlayerInfos.map { it.key.toLong() })
    }

    fun loadToken() {
        accessToken = Property.INSTANCE.getValue(CLIENT_ACCESS_TOKEN)
        refreshToken = Property.INSTANCE.getValue(CLIENT_REFRESH_TOKEN)
    }

    /**
     * Clears memory only; the persisted values stay, so loadToken and readPlayerInfo can bring
     * them back.
     */
    fun memoryReset() {
        playerInfo = null
        accessToken = null
        refreshToken = null
    }

    fun readPlayerInfo(): AuthV4.PlayerInfo? {
        // Does not assign playerInfo. A value that fails to deserialize, or is missing, has its
        // key removed, and the change is saved.
        return AuthV4.PlayerInfo.deserialize(Property.INSTANCE.getValue(PLAYER_INFO_SERIALIZE)).also {
            if (it == null) {
                Property.INSTANCE.removeValue(PLAYER_INFO_SERIALIZE)
                Property.INSTANCE.writeProperties()
            }
        }
    }

    // region 사용자가 이 디바이스에서 접속한 계정 정보들

    /**
     * 사용자가 이 디바이스에서 접속한 플레이어 Id 정보를 리턴한다.
     */
    fun readPlayerInfoList(playerId: Long): AuthV4.PlayerInfo? {
        return AuthV4.PlayerInfo.deserialize(
            storedPlayerInfos[playerId.toString()]
        ).also {
            // An entry that cannot be deserialized is dropped from the map and the shortened map
            // is saved.
            if (it == null) {
                storedPlayerInfos.remove(playerId.toString())

                Property.INSTANCE.setValue(STORED_PLAYER_INFOS, storedPlayerInfos.toString())

                Property.INSTANCE.writeProperties()
            }
        }
    }

    //endregion

    override fun refresh(): Boolean {
        return refreshWithResultApi().isSuccess
    }

    fun refreshWithResultApi(): ResultAPI {
        LoggerImpl.d("[AuthV4Account] refresh()")

        val did = HiveLifecycle.getDid()

        val clientId = Configuration.primaryClientId

        val request = Protocol<OauthTokenRequest>().apply {
            // 토큰 갱신 요청 자체에서는 자동 갱신을 하지 않는다
            autoRefreshOauthToken = false

            setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            setParam(HiveKeys.KEY_grant_type, "refresh_token")
            setParam(HiveKeys.KEY_did, did)
            setParam(HiveKeys.KEY_client_id, clientId)
            // Sends the in-memory refresh token, so loadToken or writeToken must have filled it
            // first.
            setParam(HiveKeys.KEY_refresh_token, AuthV4Account.refreshToken)
        }.request()

        val response = request.response
        val result = AuthV4Network.toResultAPI(response)

        return result.also {
            if (it.isSuccess) {
                // Only a successful response replaces the token pair; on failure the old tokens
                // stay in memory and storage.
                playerInfo?.accessToken = response.accessToken
                writeToken(response.accessToken, response.refreshToken)
                LoggerImpl.d("[AuthV4Account] refresh() success.")
            } else {
                LoggerImpl.w("[AuthV4Account] refresh() failed: $it\n")
            }
        }
    }

    /**
     * Clears only the current player; this player's entry in the device list is kept.
     */
    fun removePlayerInfo() {
        playerInfo = null
        Property.INSTANCE.removeValue(PLAYER_INFO_SERIALIZE)
        Property.INSTANCE.writeProperties()
    }

    fun removePlayerInfoList(playerId: Long) {
        storedPlayerInfos.remove(playerId.toString())
        Property.INSTANCE.setValue(STORED_PLAYER_INFOS, storedPlayerInfos.toString())

        Property.INSTANCE.writeProperties()
    }

    fun removeToken() {
        LoggerImpl.d("[AuthV4Account] Remove OAuthToken")
        accessToken = null
        refreshToken = null

        Property.INSTANCE.removeValue(CLIENT_ACCESS_TOKEN)
        Property.INSTANCE.removeValue(CLIENT_REFRESH_TOKEN)
        Property.INSTANCE.writeProperties()
    }

    fun toHiveAccount(): HiveLifecycle.HiveAccount {
        return HiveLifecycle.HiveAccount().also { account ->
            account.vidType = "v4"
            playerInfo?.let { playerInfo ->
                account.vid = if (playerInfo.playerId == 0L) null else playerInfo.playerId.toString()
                account.vidSession = playerInfo.playerToken
                account.oauthToken = AuthV4Account
                account.did = HiveLifecycle.getDid()

                // uid and uidSession come only from the HIVE provider entry, if there is one.
                playerInfo.providerInfoData.get(AuthV4.ProviderType.HIVE)?.let {
                    (it as AuthV4.ProviderInfo).let {
                        account.uid = it.providerUserId
                        account.uidSession = AuthV4ProviderHive.userToken
                    }
                }

                // A blank uid is cleared together with its session, so no empty id is passed on.
                if (account.uid.isNullOrBlank()) {
                    account.uid = null
                    account.uidSession = null
                }
            }
        }
    }

    fun writePlayerInfo(playerInfo: AuthV4.PlayerInfo) {
        // Assigning first publishes the account and lets updatePlayerInfoList see the new player.
        this.playerInfo = playerInfo
        Property.INSTANCE.setValue(PLAYER_INFO_SERIALIZE, playerInfo.serialize())
        Property.INSTANCE.writeProperties()
        updatePlayerInfoList()
    }

    /**
     * 사용자가 접속한 플레이어 Id 정보를 리스트에 추가한다.
     * 플레이어 정보가 없다면 false 를 리턴받을 수 있다.
     */
    fun writePlayerInfoList(): Boolean {
        playerInfo ?: return false

        storedPlayerInfos[playerInfo?.playerId.toString()] = playerInfo!!.serialize()
        Property.INSTANCE.setValue(STORED_PLAYER_INFOS, storedPlayerInfos.toString())

        // Returns whatever writeProperties reports, so a failed save also gives false.
        return Property.INSTANCE.writeProperties()
    }

    fun writeToken(accessToken: String, refreshToken: String) {
        LoggerImpl.d("[AuthV4Account] Write OAuthToken")
        this.accessToken = accessToken
        this.refreshToken = refreshToken

        // The tokens are stored in memory and in Property, so loadToken can restore them after
        // memoryReset.
        Property.INSTANCE.setValue(CLIENT_ACCESS_TOKEN, accessToken)
        Property.INSTANCE.setValue(CLIENT_REFRESH_TOKEN, refreshToken)
        Property.INSTANCE.writeProperties()
    }

    private const val serialVersionUID = 34827623457863L
}

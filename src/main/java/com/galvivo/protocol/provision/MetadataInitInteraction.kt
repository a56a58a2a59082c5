/*
 * Builds the metadata-init provision request and reads its answer into typed fields. The init
 * block registers the body keys, toCoreRequest sets the URL and JSON type, and then Provision
 * signs and encrypts the body. When the reply arrives, toResponse builds
 * MetadataInitInteractionResponse. Its base constructor first decrypts and checks the content and
 * sets resultCode, and only then does this class read the `data` object. setData spreads `data`
 * into typed fields and can be called again later to load a kept copy.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class MetadataInitInteraction : Provision() {

    /**
     * Registers the keys the request body carries through the core put extension;
     * Provision.toCoreRequest later serializes jsonBody, so the keys must be in place before that
     * call.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_device_country)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    /**
     * Runs after ProvisionResponse's init, so isSuccess here already reflects whether result_code
     * was 0.
     */
    internal class MetadataInitInteractionResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        var dataJSONObject: JSONObject? = null
        var maintenanceInfoJSONArray: JSONArray? = null
        var oauthClientsInfo: JSONArray? = null

        var hiveCountry: String = ""
        var timezone: JSONObject? = null
        var whiteListDomains: JSONArray? = null
        var minGooglePlayServices: Int = 0
        var googleLegacySupport: Boolean = false
        var company: String = ""
        var companyName: String = ""
        var companyIndex: Int = 0
        /**
         * Keeps -1 only while setData has not run; setData uses optInt("appindex"), so an answer
         * without that key sets it to 0.
         */
        var appindex: Int = -1
        var gameId: String = ""
        var isOfflineMode: Boolean = false
        var isCcuDeactivate: Boolean = false
        var isEEACountry: Boolean = false
        var primaryClientId: String = ""
        var gameIndex: String = ""
        var verificationMode: String = ""

        /** `data` of the answer; offline mode sets it from the copy kept of the last answer. */
        var data: JSONObject?
            get() = dataJSONObject
            /**
             * The JVM name keeps this setter from clashing with the setData(JSONObject) method.
             * Setting null clears only dataJSONObject; every parsed field keeps its last value.
             */
            @JvmName("dataValue") set(value) { if (value != null) setData(value) else dataJSONObject = null }

        init {
            try { // Use the server's Date header as the base time if none is set yet
                // Only the first reply that carries a Date header sets the base time; later
                // replies leave it alone.
                if (!HiveTime.isSetBaseTime()) {
                    val dateStr = header["Date"] as? String
                    if (dateStr != null) {
                        // RFC 1123 style date, e.g. "Mon, 01 Jan 2024 00:00:00 GMT"
                        val sdf = SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US)
                        // A date that cannot be parsed throws, and the catch below logs it without
                        // touching the result code.
                        sdf.parse(dateStr)?.let {
                            HiveTime.setBaseTime(Timestamp(it.time))
                        }
                    }
                }
            } catch (e: Exception) { Logger.protocolLog(e.toString(), Logger.LogType.Warning) }

            // When result_code is not 0 nothing is parsed. A reply without `data` leaves every
            // field at its default.
            if (isSuccess) {
                try {
                    val data = contentJSONObject.optJSONObject("data")
                    if (data != null) setData(data)
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A failure inside setData turns the reply into a failure, because resultCode
                    // -1 makes isSuccess false.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        @Throws(Exception::class)
        fun setData(data: JSONObject) {
            dataJSONObject = data
            maintenanceInfoJSONArray = data.optJSONArray("maintenance")
            hiveCountry = data.optString("hive_country")
            timezone = data.optJSONObject("timezone")
            whiteListDomains = data.optJSONArray("white_list")
            minGooglePlayServices = data.optInt("min_google_play_services", 0)
            // optString returns "" for a missing key, which the flag converter maps to false.
            googleLegacySupport = convertProvisionFlagResponse(data.optString("google_legacy_support"))
            company = data.optString("company")
            companyName = data.optString("company_name")
            companyIndex = data.optInt("company_index")
            appindex = data.optInt("appindex")
            gameId = data.optString("game_id")
            isOfflineMode = convertProvisionFlagResponse(data.optString("is_offline_mode"))
            isCcuDeactivate = convertProvisionFlagResponse(data.optString("is_ccu_deactivate"))
            isEEACountry = convertProvisionFlagResponse(data.optString("is_eea_country"))
            // The array is kept as received. The loop copies client_id and game_index from each
            // entry whose issue_order is "0", so the last such entry wins, and with none the two
            // fields keep their earlier values.
            oauthClientsInfo = data.optJSONArray("oauth_clients_info")?.apply {
                for (i in 0..length()) {
                    val clientInfo = optJSONObject(i)
                    if (clientInfo != null) {
                        if (clientInfo.optString("issue_order") == "0") {
                            primaryClientId = clientInfo.optString("client_id")
                            gameIndex = clientInfo.optString("game_index")
                        }
                    }
                }
            }
            verificationMode = data.optString("verification_mode")
        }
    }

    /**
     * Set only by toResponse, so reading it before a reply has been handled throws.
     */
    lateinit var response: MetadataInitInteractionResponse
        private set

    /**
     * The URL and content type are set before super runs, because Provision's toCoreRequest builds
     * the body and headers and then passes the request up.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getMetadataInitInteraction()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Provision.toResponse does nothing, so all parsing happens in the
        // MetadataInitInteractionResponse constructor.
        super.toResponse(coreResponse)
        response = MetadataInitInteractionResponse(coreResponse)
    }
}

package stubs.backend

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The games the server knows, each registered on the first request with its appid, and their
 * maintenance. An appid `com.<company>.<game>.<platform...>` gives company `<company>` and game
 * `com.<company>.<game>`; indexes are given in order of first sight.
 */
class Apps {
    class App(
        val appid: String, val company: String, val companyIndex: Int,
        val gameId: String, val gameIndex: Int, val appIndex: Int, val clientId: String,
    ) {
        /** The maintenance notice, null when the app is open. */
        @Volatile var maintenance: Maintenance? = null
        /** Whether signed-in devices go through device management (metadata `device_mgt_flag`). */
        @Volatile var deviceManagement = false
        /** Whether a Google sign-in also signs in to Play Games (metadata `google_legacy_support`). */
        @Volatile var googleLegacySupport = false
        /** The reCAPTCHA site key when guest sign-ins must carry a token (metadata `recaptcha_info_list`), else null. */
        @Volatile var recaptchaSiteKey: String? = null
        /** The age the app's adult confirmation asks for. */
        @Volatile var adultAge = 19

        /** The maintenance notices of the provisioning answers: the current one, or null. */
        fun maintenanceJson(): JSONArray? {
            val now = Instant.now()
            return maintenance?.takeIf { it.end.isAfter(now) }?.let {
                JSONArray().put(jsonOf("type" to it.type, "title" to it.title, "message" to it.message, "button" to "OK", "action" to it.action,
                    "url" to it.url, "remaining_time" to (it.end.epochSecond - now.epochSecond).toInt(),
                    "start_date" to DATE.format(it.start), "end_date" to DATE.format(it.end)))
            }
        }
    }

    /** [action]: 1 open [url], 2 exit, 3 done (the SDK's maintenance action values); [type] 2: an update notice. */
    class Maintenance(val title: String, val message: String, val action: Int, val url: String, val start: Instant, val end: Instant, val type: Int = 1)

    private val apps = LinkedHashMap<String, App>()
    private val companies = LinkedHashMap<String, Int>()
    private val games = LinkedHashMap<String, Int>()

    @Synchronized
    fun of(appid: String): App = apps.getOrPut(appid) {
        val parts = appid.split('.')
        val company = parts.getOrElse(1) { parts[0] }
        val gameId = parts.take(3).joinToString(".")
        App(appid, company, companies.getOrPut(company) { companies.size + 1 }, gameId, games.getOrPut(gameId) { games.size + 1 },
            apps.size + 1, UUID.nameUUIDFromBytes(appid.toByteArray()).toString())
    }

    /** Puts [appid] into maintenance from now until [end]; the provisioning answers carry it until then. */
    fun setMaintenance(appid: String, title: String, message: String, action: Int = 2, url: String = "",
                       end: Instant = Instant.now().plusSeconds(3600), type: Int = 1) {
        of(appid).maintenance = Maintenance(title, message, action, url, Instant.now(), end, type)
    }

    fun clearMaintenance(appid: String) {
        of(appid).maintenance = null
    }
}

private val EEA = setOf("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
    "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO")

private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC)

internal fun BackendServer.provisionRoutes() {
    route("provision/metadata_init_interaction") { req ->
        val body = req.json
        val appid = body.optString("appid")
        if (appid.isBlank()) return@route BackendReply.result(null, 100, "appid is required")
        val app = apps.of(appid)
        val country = body.optString("country").ifBlank { body.optString("device_country") }.uppercase(Locale.US).ifBlank { "US" }
        val offset = body.optInt("timezone_offset")
        val host = req.header("Host")?.substringBeforeLast(':') ?: "127.0.0.1"
        val maintenance = app.maintenanceJson()
        BackendReply.result(jsonOf(
            "hive_country" to country,
            "is_eea_country" to if (country in EEA) "1" else "0",
            "timezone" to jsonOf("offset" to offset, "id" to "GMT%s%02d:%02d".format(if (offset < 0) "-" else "+", Math.abs(offset) / 3600, Math.abs(offset) / 60 % 60)),
            "white_list" to JSONArray().put(jsonOf("protocol" to "http", "domain" to host)),
            "company" to app.company,
            "company_name" to app.company,
            "company_index" to app.companyIndex,
            "game_id" to app.gameId,
            "appindex" to app.appIndex,
            "oauth_clients_info" to JSONArray().put(jsonOf("client_id" to app.clientId, "issue_order" to "0", "game_index" to app.gameIndex.toString())),
            "is_offline_mode" to "0",
            "is_ccu_deactivate" to "0",
            "maintenance" to maintenance,
            "device_mgt_flag" to if (app.deviceManagement) "1" else "0",
            "google_legacy_support" to if (app.googleLegacySupport) "1" else "0",
            "verification_mode" to if (appid in adultConfirm.required) "ADULT" else "",
            "recaptcha_info_list" to app.recaptchaSiteKey?.let { jsonOf("is_recaptcha" to "1", "site_key" to it) },
        ))
    }
}

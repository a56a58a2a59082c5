package stubs.backend

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Stands in for the backend's game data store: each player's key-value data per game (the game of the
 * request's `appid`), answered on `datastore/get`, `get_user_key`, `get_data_key` and `insert`. The
 * player is the owner of the request's access token; `player_id` must name the same player.
 * `result_code`: 0 success, 1001 invalid parameter, 1002 not signed in, 1003 no such key.
 */
internal fun BackendServer.dataStoreRoutes() {
    // game id -> player id -> key -> value
    val records = ConcurrentHashMap<String, ConcurrentHashMap<Long, ConcurrentHashMap<String, String>>>()

    fun answer(req: BackendRequest, handler: (MutableMap<Long, ConcurrentHashMap<String, String>>, Long, JSONObject) -> BackendReply): BackendReply {
        val body = req.json
        val appid = body.optString("appid")
        if (appid.isBlank()) return BackendReply.result(null, 1001, "appid is required")
        val player = req.player(players) ?: return BackendReply.result(null, 1002, "invalid access token")
        if (body.optLong("player_id") != player.playerId) return BackendReply.result(null, 1002, "player_id is not the token's player")
        return handler(records.getOrPut(apps.of(appid).gameId) { ConcurrentHashMap() }, player.playerId, body)
    }

    route("datastore/get") { req ->
        answer(req) { game, playerId, body ->
            val key = body.optString("key").ifBlank { return@answer BackendReply.result(null, 1001, "key is required") }
            val value = game[playerId]?.get(key) ?: return@answer BackendReply.result(null, 1003, "no value for key $key")
            BackendReply.result(jsonOf("value" to value))
        }
    }
    route("datastore/get_user_key") { req ->
        answer(req) { game, playerId, _ ->
            BackendReply.result(jsonOf("values" to JSONObject((game[playerId] ?: emptyMap<String, String>()).toMap())))
        }
    }
    route("datastore/get_data_key") { req ->
        answer(req) { game, _, body ->
            val key = body.optString("key").ifBlank { return@answer BackendReply.result(null, 1001, "key is required") }
            val values = JSONObject()
            game.forEach { (id, data) -> data[key]?.let { values.put(id.toString(), it) } }
            BackendReply.result(jsonOf("values" to values))
        }
    }
    route("datastore/insert") { req ->
        answer(req) { game, playerId, body ->
            val values = body.optJSONObject("values")
            if (values == null || values.length() == 0 || values.keys().asSequence().any { it.isBlank() })
                return@answer BackendReply.result(null, 1001, "values are required")
            val data = game.getOrPut(playerId) { ConcurrentHashMap() }
            values.keys().forEach { data[it] = values.optString(it) }
            BackendReply.result(JSONObject())
        }
    }
}

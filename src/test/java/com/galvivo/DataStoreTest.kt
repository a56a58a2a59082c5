/*
 * Checks the key-value store of a signed-in player against the test server. Each helper starts one
 * callback call, keeps its result in a local variable and pumps the main looper through awaitMain
 * until the listener has run, so the calls finish one after another. The tests cover writing keys
 * and reading one or all of them back, reading one key across two players, and failing on a
 * missing key or an empty key.
 */
package com.galvivo

import com.galvivo.DataStore.DataStoreGetListener
import com.galvivo.DataStore.DataStoreMyDataListener
import com.galvivo.DataStore.DataStoreSetListener
import com.galvivo.DataStore.DataStoreUsersDataListener
import com.galvivo.core.Configuration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    /**
     * The signed-in player's id from SignedInHost.start, under which the player's own value is
     * expected in othersValuesOfOneKey.
     */
    private var me = 0L

    @Before
    fun start() { me = SignedInHost.start() }

    private fun setAll(data: Map<String, String>): ResultAPI {
        var done: ResultAPI? = null
        DataStore.set(data, object : DataStoreSetListener { override fun onDataStoreSet(result: ResultAPI) { done = result } })
        // awaitMain returns only once the listener has set done, and fails after 20 seconds if it
        // never does.
        return awaitMain { done }
    }

    private fun get(key: String): Pair<ResultAPI, String?> {
        var done: Pair<ResultAPI, String?>? = null
        DataStore.get(key, object : DataStoreGetListener { override fun onDataStoreGet(result: ResultAPI, data: String?) { done = result to data } })
        return awaitMain { done }
    }

    @Test
    fun setThenGetOneAndAll() {
        // An errorCode of 0 counts as a successful write of both keys.
        assertEquals(0, setAll(mapOf("level" to "3", "name" to "kim")).errorCode)
        assertEquals("3", get("level").second)
        var mine: Map<String, String>? = null
        DataStore.getMyData(object : DataStoreMyDataListener {
            override fun onDataStoreMyData(result: ResultAPI, myData: Map<String, String>?) { mine = myData }
        })
        assertEquals(mapOf("level" to "3", "name" to "kim"), awaitMain { mine })
    }

    @Test
    fun othersValuesOfOneKey() {
        // A second player on the same server writes its value by a raw POST with its own token, as
        // another device would. getUsersData must then return both players' values, keyed by
        // player id.
        val other = SignedInHost.server.players.create("other-device")
        SignedInHost.post(other, "datastore/insert", JSONObject().put("appid", Configuration.appId).put("player_id", other.playerId)
            .put("values", JSONObject().put("score", "90")))
        setAll(mapOf("score" to "70"))
        var users: Map<Long, String>? = null
        DataStore.getUsersData("score", object : DataStoreUsersDataListener {
            override fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: Map<Long, String>?) { users = usersData }
        })
        assertEquals(mapOf(me to "70", other.playerId to "90"), awaitMain { users })
    }

    @Test
    fun aMissingKeyAndAnEmptyKeyFail() {
        val missing = get("never-set")
        assertEquals(ResultAPI.Code.DataStoreNotExistKey, missing.first.code)
        assertNull(missing.second)
        // A map with an empty key is refused with DataStoreInvalidParam.
        assertEquals(ResultAPI.Code.DataStoreInvalidParam, setAll(mapOf("" to "x")).code)
    }
}

/*
 * Declares the matchmaking module's contract, looked up under the HiveMatchMaking class name and
 * implemented by MatchMakingImpl. requestMatchMaking and getRequestingStatus report
 * MatchMakingData; deleteRequesting and leaveGroup report only a result. The group calls report
 * MatchMakingGroupData, and all are keyed by matchId except getGroupInfoByGroupCode, which needs
 * only the group code.
 */
package com.galvivo.module.interfaces

import com.galvivo.MatchMaking
import com.galvivo.module.HiveModule

interface HiveMatchMaking : HiveModule {
    override fun getHiveModuleName(): String = HiveMatchMaking::class.java.name

    fun deleteRequesting(matchId: Int, listener: MatchMaking.MatchMakingResultListener)

    fun getRequestingStatus(matchId: Int, listener: MatchMaking.MatchMakingDataListener)

    fun requestMatchMaking(matchId: Int, point: Int, extraData: String?, listener: MatchMaking.MatchMakingDataListener)

    fun getGroupInfoByGroupCode(groupCode: String, listener: MatchMaking.MatchMakingGroupDataListener)

    fun getGroupInfoByUser(matchId: Int, listener: MatchMaking.MatchMakingGroupDataListener)

    fun createGroup(matchId: Int, point: Int, extraData: String?, listener: MatchMaking.MatchMakingGroupDataListener)

    fun joinGroup(
        matchId: Int,
        groupCode: String,
        point: Int,
        extraData: String?,
        listener: MatchMaking.MatchMakingGroupDataListener
    )

    fun leaveGroup(matchId: Int, listener: MatchMaking.MatchMakingResultListener)

    /**
     * The target is named by a Long player id; the caller's own id comes from the signed-in
     * account.
     */
    fun kickGroupUser(matchId: Int, targetPlayerId: Long, listener: MatchMaking.MatchMakingGroupDataListener)

    fun updateGroupUser(
        matchId: Int,
        ready: Boolean,
        point: Int,
        extraData: String?,
        listener: MatchMaking.MatchMakingGroupDataListener
    )

    fun requestGroupMatching(matchId: Int, listener: MatchMaking.MatchMakingGroupDataListener)

    fun deleteGroupMatching(matchId: Int, listener: MatchMaking.MatchMakingGroupDataListener)
}

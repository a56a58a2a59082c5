package com.galvivo.protocol.matchmaking

/** Enters the player in the waiting list of `matchId` with `point` and `extraData`. */
class RequestMatching : MatchMakingRequest("request")

/** The player's request for `matchId` and, once matched, its match. */
class GetRequestingStatus : MatchMakingRequest("status")

/** Withdraws the player's request for `matchId`. */
class DeleteRequesting : MatchMakingRequest("delete")

/** Creates a group for `matchId` with the player as owner and first member. */
class CreateGroup : MatchMakingRequest("group_create")

/** Joins the group `groupCode` with `point` and `extraData`. */
class JoinGroup : MatchMakingRequest("group_join")

/** Leaves the player's group of `matchId`. */
class LeaveGroup : MatchMakingRequest("group_leave")

/** The group owner removes `targetPlayerId` from the group of `matchId`. */
class KickGroupUser : MatchMakingRequest("group_kick")

/** Changes the player's `ready`, `point` and `extraData` in the group of `matchId`. */
class UpdateGroupUser : MatchMakingRequest("group_update")

/** The group owner enters the group in the waiting list of `matchId`. */
class RequestGroupMatching : MatchMakingRequest("group_matching_request")

/** The group owner withdraws the group's matching request. */
class DeleteGroupMatching : MatchMakingRequest("group_matching_delete")

/** The group `groupCode`. */
class GetGroupInfoByGroupCode : MatchMakingRequest("group_info_by_code")

/** The player's group of `matchId`. */
class GetGroupInfoByUser : MatchMakingRequest("group_info_by_user")

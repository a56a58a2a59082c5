/*
 * Declares the membership login provider: login hands back a uid and two tokens, logout clears
 * them, and getSession fetches a session for a player; the read-only values expose what it
 * currently holds.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.module.HiveModule
import com.galvivo.protocol.membership.GetSession

interface ProviderHiveMembership : HiveModule {
    override fun getHiveModuleName(): String = ProviderHiveMembership::class.java.name

    val uid: String?
    val hiveSession: String?
    val memberSession: String?
    val profileName: String?
    val profileImg: String?

    fun login(
        activity: Activity,
        playerInfo: AuthV4.PlayerInfo?,
        did: String?,
        listener: (uid: String?, hiveToken: String?, memberToken: String?) -> Unit
    )

    /**
     * Clears the stored membership values; returns whether they were saved.
     */
    fun logout(): Boolean

    /**
     * Unlike login, needs a non-null PlayerInfo and returns the GetSession object with both
     * tokens.
     */
    fun getSession(
        playerInfo: AuthV4.PlayerInfo,
        callback: (getSession: GetSession, hiveToken: String?, memberToken: String?) -> Unit
    )
}

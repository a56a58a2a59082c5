/*
 * Checks that sharePhoto and showCommunity answer a wrong provider or a missing prerequisite with
 * an error result. The init block runs HostStart before the host property is built, since Kotlin
 * runs initializers in declaration order, and both listeners add to one results list, so codes
 * appear in call order.
 */
package com.galvivo.socialv4

import com.galvivo.HostActivity
import com.galvivo.HostStart
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.idleMainUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocialV4Test {
    init { HostStart.run() }
    private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private val results = mutableListOf<ResultAPI>()
    private val share = object : SocialV4.SocialV4SharePhotoListener { override fun onShare(result: ResultAPI) { results += result } }
    private val community = object : SocialV4.SocialV4ShowCommunityListener { override fun onShowCommunity(result: ResultAPI) { results += result } }

    @Test
    fun sharePhotoWithoutTheFacebookModuleAnswersLibraryMissingAndOtherProvidersInvalid() {
        SocialV4.sharePhoto(SocialV4.ProviderType.FACEBOOK, share)
        SocialV4.sharePhoto(SocialV4.ProviderType.GOOGLE, share)
        // The codes are read right after the calls with no idling, so sharePhoto answers both
        // cases before it returns.
        assertEquals(listOf(ResultAPI.Code.CommonLibraryMissing, ResultAPI.Code.SocialInvalidParam), results.map { it.code })
        assertEquals(-13, results[0].errorCode)
    }

    @Test
    fun communityNeedsTheHiveProviderAndASignedInPlayer() {
        SocialV4.showCommunity(SocialV4.ProviderType.QQ, community)
        SocialV4.showCommunity(SocialV4.ProviderType.HIVE, SocialV4.ViewType.Frame, community)
        // An answer may arrive later on the main looper, so the looper runs until both are in.
        idleMainUntil { results.size == 2 }
        assertEquals(listOf(ResultAPI.Code.SocialInvalidParam, ResultAPI.Code.SocialNeedSignIn), results.map { it.code })
    }
}

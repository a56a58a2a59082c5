package com.galvivo.social

import com.galvivo.SocialHive.ProfileHive
import java.util.concurrent.ConcurrentHashMap

/**
 * Hive 의 사용자 정보를 담은 캐시
 *
 */
object HiveUserCache {

    /**
     * ConcurrentHashMap lets callers on different threads read and write without outside locking;
     * it rejects null keys and values.
     */
    private val uidToProfile by lazy { ConcurrentHashMap<String, ProfileHive>() }
    /**
     * VID maps to UID, so a VID lookup goes through uidToProfile and always sees the latest
     * profile stored for that UID.
     */
    private val vidToUid by lazy { ConcurrentHashMap<String, String>() }

    /**
     * HIVE 사용자 Profile 을 캐시에 저장
     *
     * @param profile
     */
    fun addProfile(profile: ProfileHive?) {
        // A profile with a null or blank UID is dropped, so it is neither stored nor indexed by
        // VID.
        profile?.uid?.takeUnless { it.isBlank() }?.let { uid ->
            uidToProfile[uid] = profile
            // An old VID entry is not removed when a UID's VID changes, so both VIDs then resolve
            // to the same profile.
            profile.vid?.takeUnless { it.isBlank() }?.let { vid ->
                vidToUid[vid] = uid
            }
        }
    }

    /**
     * HIVE 사용자 Profile 들을 캐시에 저장
     *
     * @param profileList
     */
    fun addProfiles(profileList: List<ProfileHive>) {
        // Later entries overwrite earlier ones with the same UID or VID.
        profileList.forEach(::addProfile)
    }


    /**
     * 캐시에 저장한 모든 사용자 Profile 을 반환
     *
     * @return 모든 사용자 Profile 정보
     */
    fun getAllUsers() = uidToProfile.values.toTypedArray()

    /**
     * VID 를 통해 사용자 Profile을 Cache 에서 가져오기
     *
     * @param vid 가져올 사용자의 VID
     * @return 해당 VID를 가진 사용자의 Profile
     */
    fun getProfileByVID(vid: String) = vidToUid[vid]?.let { uidToProfile[it] }
}

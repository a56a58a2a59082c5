/*
 * Exposes Google Play Games features as static entry points: player ID lookup, achievements and
 * leaderboards. Calls are forwarded to a provider module that is looked up lazily. Each method
 * logs its call and then branches on the listener. With no listener, the provider is called
 * without a callback if it exists, and nothing is reported. With a listener, a missing provider
 * yields a ResultAPI with -8 and an operation-specific code; otherwise the provider's own result
 * is passed through. The return log is written once the forwarding call returns and is not tied to
 * listener delivery.
 */
package com.galvivo

import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames

/**
 * ProviderGoogle 모듈<P/>
 *
 * Google Platform 정보를 확인할 수 있도록 구성 된 모듈 입니다.<P/>
 */
public object ProviderGoogle {

    @JvmStatic
    public val TAG: String = ProviderGoogle::class.java.simpleName

    /**
     * Resolved once on first access by Kotlin's lazy. A module that is absent or not a
     * ProviderGooglePlayGames becomes null through the safe cast. That null is cached like any
     * other value, so later calls keep seeing null even if the module registers afterwards.
     */
    private val googlePlayGames: ProviderGooglePlayGames? by lazy {
        val name = ProviderGooglePlayGames::class.java.name
        val providerGooglePlayGames = HiveModuleManager.getHiveModule(name) as? ProviderGooglePlayGames
        providerGooglePlayGames
    }

    /**
     * Google Play ID 조회 결과 콜백.<P/>
     */
    public interface GooglePlayerIdListener {
        /**
         * On failure both strings are empty rather than null, so callers must check resultAPI
         * instead of testing the strings.
         */
        public fun onPlayerIdResult(
            resultAPI: ResultAPI,
            googlePlayerId: String,
            authCode: String,
        )
    }

    /**
     * Google play games ID 조회<P/>
     * @param listener 조회 결과 콜백
     */
    @JvmStatic
    public fun getGooglePlayerId(listener: GooglePlayerIdListener?) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        // The player ID comes from AuthV4ProviderGooglePlayGames, but the auth code comes from the
        // provider module. This callback ignores the lookup's first and third values and keeps
        // only the ID.
        AuthV4ProviderGooglePlayGames.getPlayerId { _, googlePlayerId, _ ->
            val provider = googlePlayGames
            // The provider is checked only after the ID lookup has answered, so a missing module
            // still costs one getPlayerId round trip before the failure is reported.
            if (null == provider) {
                LoggerImpl.i(TAG, "AuthV4 provider is not initialize.")
                listener?.onPlayerIdResult(
                    resultAPI = ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleNotSupported
                    ),
                    googlePlayerId = "",
                    authCode = "",
                )
                return@getPlayerId
            }

            // Success needs both a non-blank ID and a non-null authCode. For example, ID "g123"
            // with authCode null, or ID "  " with any code, both take the failure branch.
            provider.isAuthenticated { authCode, message ->
                if (false == googlePlayerId.isNullOrBlank() && null != authCode) {
                    listener?.onPlayerIdResult(
                        resultAPI = ResultAPI(),
                        googlePlayerId = googlePlayerId,
                        authCode = authCode,
                    )
                } else {
                    // The provider's message is attached to the failure, unlike the
                    // missing-provider case above, which carries no message.
                    listener?.onPlayerIdResult(
                        resultAPI = ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4GoogleNotSupported,
                            message
                        ),
                        googlePlayerId = "",
                        authCode = "",
                    )
                }
            }
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Achievements 서비스 콜백 인터페이스.<P/>
     */
    public interface GoogleAchievementsListener {
        public fun onAchievementsResult(resultAPI: ResultAPI)
    }

    /**
     * 플레이어에게 수신된 업적을 표시합니다.<P/>
     *
     * [GoogleAchievementsListener] 콜백 함수가 null인 경우 결과를 전달하지 않습니다.<P/>
     *
     * [GoogleAchievementsListener.onAchievementsResult] Achievements 화면 표시 결과.<P/>
     */
    @JvmStatic
    public fun showAchievements(
        listener: GoogleAchievementsListener?,
    ) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        // A null listener means fire-and-forget: if the provider is also null, nothing happens and
        // no failure is reported anywhere.
        when (listener) {
            null -> googlePlayGames?.showAchievements()
            else -> {
                // Copied to a local so the when can smart-cast it to non-null for the provider
                // call.
                val provider = googlePlayGames

                when (provider) {
                    null -> {
                        LoggerImpl.i(TAG, "Game provider is not initialize.")
                        listener.onAchievementsResult(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements
                            )
                        )
                    }
                    else -> {
                        // The provider's ResultAPI is passed through unchanged, so success and
                        // failure codes are decided entirely by the provider.
                        provider.showAchievements { resultAPI ->
                            listener.onAchievementsResult(resultAPI)
                        }
                    }
                }
            }
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Achievements 업적을 해제합니다. <P/>
     *
     * achievements 업적을 해제하는 함수 입니다.<P/>
     *
     * [GoogleAchievementsListener] 콜백 함수가 null인 경우 결과를 전달하지 않습니다.<P/>
     *
     * [GoogleAchievementsListener.onAchievementsResult]  Achievements 업적 해제 결과.<P/>
     *
     * @param achievementId: 해제할 업적이 있는 아이디.
     */
    @JvmStatic
    @JvmOverloads
    public fun achievementsUnlock(
        achievementId: String,
        listener: GoogleAchievementsListener? = null,
    ) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        when (listener) {
            // Same null-listener shortcut as showAchievements. Because of @JvmOverloads, Java
            // callers using the one-argument form always land here.
            null -> googlePlayGames?.achievementsUnlock(achievementId)
            else -> {
                val provider = googlePlayGames

                when (provider) {
                    null -> {
                        // Each operation reports its own failure code with the shared -8, so a
                        // listener attached to several calls can tell which one lacked a provider.
                        LoggerImpl.i(TAG, "Game provider is not initialize.")
                        listener.onAchievementsResult(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock
                            )
                        )
                    }
                    else -> {
                        // The achievementId is passed as given; this method does no blank or
                        // format check before forwarding.
                        provider.achievementsUnlock(achievementId) { resultAPI ->
                            listener.onAchievementsResult(resultAPI)
                        }
                    }
                }
            }
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Achievements 업적을 표시합니다. <P/>
     *
     * [GoogleAchievementsListener] 콜백 함수가 null인 경우 결과를 전달하지 않습니다.<P/>
     *
     * [GoogleAchievementsListener.onAchievementsResult] Achievements 업적 공개 결과.<P/>
     */
    @JvmStatic
    @JvmOverloads
    public fun achievementsReveal(
        achievementId: String,
        listener: GoogleAchievementsListener? = null,
    ) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        when (listener) {
            // Reveal follows the same listener and provider branching as unlock, differing only in
            // the provider method and failure code.
            null -> googlePlayGames?.achievementsReveal(achievementId)
            else -> {
                val provider = googlePlayGames

                when (provider) {
                    null -> {
                        LoggerImpl.i(TAG, "Game provider is not initialize.")
                        listener.onAchievementsResult(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal
                            )
                        )
                    }
                    else -> {
                        provider.achievementsReveal(achievementId) { resultAPI ->
                            listener.onAchievementsResult(resultAPI)
                        }
                    }
                }
            }
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Achievements에 업적을 증분합니다.<P/>
     *
     * [GoogleAchievementsListener] 콜백 함수가 null인 경우 결과를 전달하지 않습니다.<P/>
     *
     * [GoogleAchievementsListener.onAchievementsResult]  Achievements 업적 증가 결과.<P/>
     */
    @JvmStatic
    @JvmOverloads
    public fun achievementsIncrement(
        incrementalAchievementId: String,
        value: Int,
        listener: GoogleAchievementsListener? = null,
    ) {
        LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = $incrementalAchievementId, value = $value")
        when (listener) {
            // value is forwarded without range checks, so zero or negative increments reach the
            // provider as is.
            null -> googlePlayGames?.achievementsIncrement(
                incrementalAchievementId,
                value
            )
            else -> {
                val provider = googlePlayGames

                when (provider) {
                    null -> {
                        LoggerImpl.i(TAG, "Game provider is not initialize.")
                        listener.onAchievementsResult(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement
                            )
                        )
                    }
                    else -> {
                        // The result of the increment comes only from the provider callback;
                        // nothing here retries or clamps the value.
                        provider.achievementsIncrement(incrementalAchievementId, value) { resultAPI ->
                            listener.onAchievementsResult(resultAPI)
                        }
                    }
                }
            }
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Leaderboards 서비스 콜백 인터페이스.<P/>
     */
    public interface GoogleLeaderboardsListener {
        public fun onLeaderboardsResult(resultAPI: ResultAPI)
    }

    /**
     * 플레이어에게 수신된 리더보드를 표시합니다. <P/>
     *
     * [GoogleLeaderboardsListener] 콜백 함수가 null인 경우 결과를 전달하지 않습니다.<P/>
     *
     * [GoogleLeaderboardsListener.onLeaderboardsResult] Leaderboards 화면 표시에 대한 결과.<P/>
     */
    @JvmStatic
    public fun showLeaderboards(
        listener: GoogleLeaderboardsListener?,
    ) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        when (listener) {
            // With no listener, the leaderboard screen is requested only if the provider exists
            // and is otherwise silently skipped.
            null -> googlePlayGames?.showLeaderboards()
            else -> {
                val provider = googlePlayGames

                when (provider) {
                    null -> {
                        LoggerImpl.i(TAG, "Game provider is not initialize.")
                        listener.onLeaderboardsResult(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards
                            )
                        )
                    }
                    else -> {
                        // Leaderboard results go to onLeaderboardsResult, a separate interface
                        // from achievements, so the two listeners cannot be mixed.
                        provider.showLeaderboards { resultAPI ->
                            listener.onLeaderboardsResult(resultAPI)
                        }
                    }
                }
            }
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Leaderboards에 점수를 제출합니다. <P/>
     *
     * [GoogleLeaderboardsListener] 콜백 함수가 null인 경우 결과를 전달하지 않습니다.<P/>
     *
     * [GoogleLeaderboardsListener.onLeaderboardsResult] 점수 제출에 대한 결과.<P/>
     *
     * @param leaderboardId: 점수를 제출할 리더보드 아이디.
     * @param score: 점수(leaderboard score)
     */
    @JvmStatic
    @JvmOverloads
    public fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: GoogleLeaderboardsListener? = null,
    ) {
        LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")
        when (listener) {
            // score is a Long and is handed to the provider without conversion; for example
            // 1234567890123 reaches it intact.
            null -> googlePlayGames?.leaderboardsSubmitScore(
                leaderboardId,
                score
            )
            else -> {
                val provider = googlePlayGames

                when (provider) {
                    null -> {
                        LoggerImpl.i(TAG, "Game provider is not initialize.")
                        listener.onLeaderboardsResult(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore
                            )
                        )
                    }
                    else -> {
                        // On success or failure, the listener receives whatever ResultAPI the
                        // provider produces for this submission.
                        provider.leaderboardsSubmitScore(leaderboardId, score) { resultAPI ->
                            listener.onLeaderboardsResult(resultAPI)
                        }
                    }
                }
            }
        }
        // Logged when the method exits, independent of whether a submission result has been
        // delivered yet.
        LoggerImpl.apiReturnLog(TAG, "")
    }
}

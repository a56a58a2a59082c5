package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.socialv4.SocialV4Impl

/**
 * HIVE Social V4를 관리하기 위한 API제공
 */
object SocialV4 {
    @JvmStatic
    val TAG = SocialV4::class.java.simpleName

    /**
     * Social ui에 접근할 수 있는 공급자정보를 일부 제공함.
     */
    enum class ProviderType(val value: Int, val description: String) {
        /**
         * Codes are not contiguous: 5 to 12 are unused. getStringValue exposes these numbers, so
         * existing entries must keep their values.
         */
        HIVE(1, "HIVE"),
        FACEBOOK(2, "FACEBOOK"),
        GOOGLE(3, "GOOGLE"),
        QQ(4, "QQ"),
        HUAWEI(13, "HUAWEI"),
        OPPO(14, "OPPO"),
        VIVO(15, "VIVO"),
        XIAOMI(16, "XIAOMI"),
        GOOGLE_PLAY_GAMES(17, "GOOGLE_PLAY_GAMES");

        /**
         * Returns the numeric code as text, for example "17" for GOOGLE_PLAY_GAMES, not the enum
         * name or description.
         */
        fun getStringValue(): String {
            return value.toString()
        }
    }

    /**
     * Social ui를 보여줄 방식(전체화면, 프래임화면)
     */
    enum class ViewType {
        FullScreen, Frame
    }

    /**
     * 사진 공유 결과를 리턴받을 수 있는 Listener
     */
    interface SocialV4SharePhotoListener {
        fun onShare(result: ResultAPI)
    }

    /**
     * HIVE Social UI화면 결과를 얻을수 있는 Listener
     */
    interface SocialV4ShowCommunityListener {
        fun onShowCommunity(result: ResultAPI)
    }

    /**
     * 애플리케이션에서 Community 사진을 전송 할 수 있도록 지원하는 API
     */
    fun sharePhoto(
        providerType: ProviderType,
        listener: SocialV4SharePhotoListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "ProviderType = %s, listener = %s",
                providerType.getStringValue(), listener
            )
        )
        SocialV4Impl.sharePhoto(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * HIVE Social UI 화면을 제공하기 위한 API
     * @param providerType 사용자 공급자 정보
     * @param listener 결과처리를 받기 위한 Listener
     */
    fun showCommunity(
        providerType: ProviderType,
        listener: SocialV4ShowCommunityListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "ProviderType = %s, listener = %s",
                providerType.getStringValue(), listener
            )
        )
        // This overload fixes the view to FullScreen and passes no url.
        SocialV4Impl.showCommunity(providerType, ViewType.FullScreen, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * HIVE Social UI 화면을 제공하기 위한 API
     * @param providerType 사용자 공급자 정보
     * @param viewType UI스타일(전체화면, 프래임화면)
     * @param listener 결과처리를 받기 위한 Listener
     */
    fun showCommunity(
        providerType: ProviderType,
        viewType: ViewType,
        listener: SocialV4ShowCommunityListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "ProviderType = %s, viewType = %s, listener = %s",
                providerType.getStringValue(), viewType, listener
            )
        )
        // The url is always null here, so only the view type differs from the two-argument
        // overload.
        SocialV4Impl.showCommunity(providerType, viewType, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * HIVE Social UI 화면을 제공하기 위한 API
     * @param providerType 사용자 공급자 정보
     * @param url 필수 url 파라미터 존재시 명시함
     * @param listener 결과처리를 받기 위한 Listener
     */
    fun showCommunity(
        providerType: ProviderType,
        url: String?,
        listener: SocialV4ShowCommunityListener
    ) {
        // The url is not included in the log message, only the provider code and listener.
        LoggerImpl.apiCalledLog(
            TAG,
            String.format(
                "ProviderType = %s, listener = %s",
                providerType.getStringValue(), listener
            )
        )
        SocialV4Impl.showCommunity(providerType, ViewType.FullScreen, url, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
}

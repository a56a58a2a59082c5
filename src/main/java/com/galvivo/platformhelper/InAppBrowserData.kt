package com.galvivo.platformhelper

/**
 *  url                           : 페이지 URL
 *  autoRedirectToExternalBrowser : 인앱 브라우저 미지원 시 외부 브라우저로 이동 (optional)
 *  navigationColor               : Hex 형식의 색상값 (optional)
 *  urlBarHiding                  :
 *      - true       : 페이지 스크롤 시 URL바를 자동으로 숨김 (optional)
 *      - false      : URL바가 항상 표시
 *  shareState                    :
 *      - true       : 공유버튼 표시 (optional)
 *      - false      : 공유버튼 숨김
 */
data class InAppBrowserData(
    var url: String,
    var autoRedirectToExternalBrowser: Boolean = false,
    var navigationColor: String? = null,
    var urlBarHiding: Boolean? = null,
    var shareState: Boolean? = null,
)

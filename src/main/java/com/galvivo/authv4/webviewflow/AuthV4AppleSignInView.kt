/*
 * Builds an Apple sign-in web page from its own layout instead of the base one, with a close
 * button that dismisses and with the Hive theme turned off on the web view. On Android 9 and
 * later, three spacer layouts take their size from the display cutout's safe insets, so the page
 * stays clear of a cutout at the top, left and right edges.
 */
package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton

/**
 * Sends an empty post body and the Apple sign-in close-button style; url, scheme and host pass
 * straight through to AuthV4WebView.
 */
class AuthV4AppleSignInView(
    activity: Activity,
    url: String,
    scheme: String,
    host: String,
    onPostWebViewListener: AuthV4WebView.AuthV4WebViewListener
) : AuthV4WebView(
    activity,
    url,
    "",
    scheme,
    host,
    AuthV4WebView.CloseButtonType.TYPE_SIGN_IN_APPLE,
    onPostWebViewListener
) {
    /**
     * Replaces the base setup without calling super.createWebView; the layout must contain the web
     * view and the close button, or the !! throws.
     */
    override fun createWebView(webViewClient: HiveWebViewClient) {
        activity.setContentView(Resource.getLayoutId(activity, "hive_authv4_applesignin_dialog"))
        webView = activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview"))!!
        webView.requestOptions.supportHiveTheme = false
        progressBar = activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview_spinner"))
        progressBar?.visibility = View.GONE

        val close_button = activity.findViewById<HiveAnimationButton>(Resource.getViewId(activity, "hive_authv4_close_button"))!!
        setButtonType(closeButtonType, close_button)
        close_button.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })

        setWebViewSettings(webViewClient)
        onApplyWindowInsets()
    }

    /**
     * Each listener resizes its spacer when insets are dispatched. Example: a top safe inset of 96
     * px sets topCutoutLayout's height to 96. The insets are returned unchanged for other views.
     */
    private fun onApplyWindowInsets() {
        // displayCutout on WindowInsets is only available from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val topCutoutLayout = activity.findViewById<LinearLayout>(Resource.getViewId(activity, "topCutoutLayout"))!!
            topCutoutLayout.setOnApplyWindowInsetsListener(View.OnApplyWindowInsetsListener { mainView, insets ->
                insets.displayCutout?.let { displayCutout ->
                    val param: ViewGroup.LayoutParams = mainView.layoutParams
                    param.height = displayCutout.safeInsetTop
                    mainView.layoutParams = param
                }
                insets
            })

            val leftCutoutLayout = activity.findViewById<LinearLayout>(Resource.getViewId(activity, "leftCutoutLayout"))!!
            leftCutoutLayout.setOnApplyWindowInsetsListener { mainView, insets ->
                insets.displayCutout?.let { displayCutout ->
                    val param: ViewGroup.LayoutParams = mainView.layoutParams
                    param.width = displayCutout.safeInsetLeft
                    mainView.layoutParams = param
                }
                insets
            }

            val rightCutoutLayout = activity.findViewById<LinearLayout>(Resource.getViewId(activity, "rightCutoutLayout"))!!
            rightCutoutLayout.setOnApplyWindowInsetsListener { mainView, insets ->
                insets.displayCutout?.let { displayCutout ->
                    val param: ViewGroup.LayoutParams = mainView.layoutParams
                    param.width = displayCutout.safeInsetRight
                    mainView.layoutParams = param
                }
                insets
            }
        }
    }

}

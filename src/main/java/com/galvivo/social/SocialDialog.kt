/*
 * Runs a full-screen social web page inside the host activity and turns the page's custom-scheme
 * navigations into native actions. The constructors take over the activity's content view, look up
 * the bar, spinner, close button and web view, size the top bar for the screen, and keep
 * everything hidden. show() posts a JSON body to the page URL, and the root view is made visible
 * either at once or when the first page finishes, depending on shouldShow. Scheme handlers read
 * parameters from the query string, call social providers, pictures, intents or settings, and
 * answer the page by loading javascript: URLs. dismiss() ends the session by picking a ResultAPI
 * from closeParam's error_code and passing both to the close listener on the main thread.
 */
package com.galvivo.social

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.startActivityCatching
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import com.galvivo.protocol.UrlManager
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.webview.HiveSchemeHandler

import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class SocialDialog {

    companion object {
        private const val REQUEST_PERMISSIONS = 0x8E676
        private const val NATIVE_BAR = 0x10EF42
        private const val CLOSE_BUTTON = 0x10EB5D

        /**
         * Builds the login dialog with shouldShow false, so the page stays hidden until it
         * finishes loading and a load error dismisses it; the caller still has to call show().
         */
        @JvmName("loginHive")
        internal fun login(
            activity: Activity,
            isClear: Boolean,
            listener: SocialHive.ShowHiveDialogDataListener
        ) =
            UrlManager.SocialWeb.login.also {
                LoggerImpl.i("SOCIAL_URL_TEST", it)
            }.let {
                SocialDialog(activity, it, false, isClear, listener)
            }

        /**
         * Builds the logout dialog through the four-argument constructor, so isClear stays false
         * and the bars keep their layout colours.
         */
        @JvmName("logoutHive")
        internal fun logout(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener) =
            UrlManager.SocialWeb.logout.also {
                LoggerImpl.d("SOCIAL_URL_TEST", it)
            }.let {
                SocialDialog(activity, it, false, listener)
            }
    }

    /**
     * Read by internalShow(); every constructor except the primary one sets it, so a dialog built
     * only with the primary constructor must have url assigned before show().
     */
    internal lateinit var url: String

    private val activity: Activity
    /**
     * True shows the root view as soon as loading starts; false waits for onPageFinished and
     * dismisses on a load error.
     */
    private val shouldShow: Boolean
    /**
     * Receives the single result of dismiss(); when it is null, dismissing only stops loading.
     */
    private val closeHandler: SocialHive.ShowHiveDialogDataListener?

    internal var codeVerifier: String? = null
    /**
     * The CHATBOT value changes the body built by loadUrlCI(); every other value only forwards a
     * non-empty additionalInfo.
     */
    private lateinit var hiveDialogType: SocialHive.HiveDialogType
    private var additionalInfo: String? = null
    private var additionalJsonData: JSONObject? = null
    /**
     * Payload for the close listener. Scheme handlers usually set it to the parsed query
     * parameters, and its error_code chooses the ResultAPI code in dismiss().
     */
    internal var closeParam: JSONObject? = null
    /**
     * Once true, showWebView() does nothing, so a page that finishes during login or guest bind
     * work cannot make the dialog visible again.
     */
    private var isDismissing = false
    /**
     * Read only by setTransparentUI(); the primary constructor runs before it can be set, which is
     * why the isClear constructor repeats that call.
     */
    private var isClear = false
    /**
     * Orientation to restore when the web view leaves the chatbot page, which forces portrait.
     */
    private var originOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    /**
     * Nullable because findViewById may not find the root; every use of it is a safe call.
     */
    private var socialRootView: LinearLayout? = null
    private lateinit var topLayout: RelativeLayout
    private lateinit var bottomLayout: RelativeLayout
    private lateinit var spinner: ProgressBar
    private lateinit var webView: HiveWebView
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView
    private lateinit var closeButtonTextAnimation: ColorAnimation
    private lateinit var closeButtonAnimation: ColorAnimation

    /**
     * Primary constructor: it replaces the activity's whole content with the dialog layout, so the
     * activity serves this dialog alone. The window's decor view and the root view stay hidden
     * until showWebView() runs.
     */
    constructor(activity: Activity, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) {
        this.activity = activity
        // The cookie syncs below need the manager made once for the process.
        CookieSyncManager.createInstance(activity)
        // Replaced below by the activity's current requested orientation once the layout has been
        // set.
        this.originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

        this.shouldShow = shouldShow
        this.closeHandler = closeHandler

        this.hiveDialogType = SocialHive.HiveDialogType.HOME
        val id = Resource

        // The layout must be inflated first, because every lookup below finds its view by resource
        // name in that layout.
        this.activity.setContentView(id.getLayoutId(this.activity, "social_dialog"))
        // Views are found by name through Resource, and all but the root are cast without a null
        // check, so the layout must contain each name.
        this.socialRootView = this.activity.findViewById(id.getViewId(this.activity, "social_dialog_root")) as LinearLayout?
        this.topLayout = this.activity.findViewById(id.getViewId(this.activity, "social_DialogTopBar")) as RelativeLayout
        this.bottomLayout = this.activity.findViewById(id.getViewId(this.activity, "social_DialogBottomWebview")) as RelativeLayout
        this.spinner = this.activity.findViewById(id.getViewId(this.activity, "social_HiveSpinner")) as ProgressBar
        this.webView = this.activity.findViewById(id.getViewId(this.activity, "social_HiveWebview")) as HiveWebView

        this.closeButton = this.activity.findViewById(id.getViewId(this.activity, "social_BackToGameArrow")) as ImageView
        this.closeButtonText = this.activity.findViewById(id.getViewId(this.activity, "social_BackToGame")) as TextView

        // Must come after the close button and its text are found, because it changes their layout
        // params.
        this.updateNativeTopBar()

        // Receives configuration changes so the top bar can be resized
        this.activity.addContentView(DummyView(this.activity), RelativeLayout.LayoutParams(-2, -2))

        // Read again in onPageStarted() to undo the forced portrait orientation.
        this.originOrientation = activity.requestedOrientation
        // On press the close text fades from opaque white to white at alpha 117 of 255, and the
        // arrow goes from transparent to black at the same alpha, each over 150 ms.
        val closeTextBeforeColor = Color.argb(117, 255, 255, 255)
        val closeTextAfterColor = Color.argb(117, 0, 0, 0)
        this.closeButtonTextAnimation =
            ColorAnimation(closeButtonText, Color.WHITE, closeTextBeforeColor, 150)
        this.closeButtonAnimation =
            ColorAnimation(closeButton, Color.TRANSPARENT, closeTextAfterColor, 150)

        // Both touch listeners send events to onCloseButtonTouch(), which treats the text and the
        // arrow as one pressable area and dismisses 150 ms after a release inside it.
        this.closeButtonText.setOnTouchListener { view, motionEvent ->
            this.onCloseButtonTouch(motionEvent, 150)
        }
        // Shifts the x coordinate by the distance between the two views' left edges, so an arrow
        // touch is measured in the text view's frame, as onCloseButtonTouch() expects. For
        // example, with the text at left 100 and the arrow at 300, an arrow touch at x 5 becomes
        // 205.
        this.closeButton.setOnTouchListener { view, motionEvent ->
            motionEvent.setLocation(motionEvent.x + (closeButton.left - closeButtonText.left), motionEvent.y)
            this.onCloseButtonTouch(motionEvent, 150)
        }

        // The client sends custom schemes and download links to SocialWebSchemeHandler and
        // controls the spinner, the orientation and the delayed show.
        this.webView.webViewClient = SocialWebViewClient()
        this.webView.webChromeClient = SocialWebChromeClient()
        this.webView.setVerticalScrollbarOverlay(true)

        // The pages need JavaScript, because native results come back through window['native']
        // callbacks loaded as javascript: URLs.
        this.webView.settings.javaScriptEnabled = true
        this.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        this.webView.settings.domStorageEnabled = true
        this.webView.settings.defaultTextEncodingName = "UTF-8"
        // Form data is not saved, and LOAD_NO_CACHE loads every page from the network.
        this.webView.settings.saveFormData = false
        this.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        val window = activity.window
        if (window != null) {
            // The decor view is hidden so that nothing is drawn until showWebView() makes it and
            // the root visible. ADJUST_RESIZE shrinks the content when the soft keyboard opens.
            window.attributes.windowAnimations = android.R.style.Animation_Dialog
            window.decorView.visibility = View.GONE
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            this.socialRootView?.visibility = View.GONE
        }
        LoggerImpl.i("SocialDialog setTransparentUI() call")
        // isClear is still false here on every constructor path, so this call only logs; the
        // isClear constructor calls it again after setting the flag.
        this.setTransparentUI()
    }

    constructor(
        activity: Activity,
        url: String,
        shouldShow: Boolean,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, shouldShow, closeHandler) {

        // Runs after the primary constructor, so the views and web view are ready before the URL
        // is known.
        this.url = url
    }

    /**
     * Used for the login page: after the primary constructor has set up the views, it stores the
     * URL and the transparency flag.
     */
    constructor(activity: Activity, url: String, shouldShow: Boolean, isClear: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) : this(activity, shouldShow, closeHandler) {
        this.url = url
        this.isClear = isClear
        // Repeated here because the primary constructor's call happened while isClear was still
        // false.
        this.setTransparentUI()
    }

    /**
     * Adds a dialog type and extra data to the four-argument constructor; both take effect only in
     * loadUrlCI() when show() runs.
     */
    constructor(
        activity: Activity,
        url: String,
        hiveDialogType: SocialHive.HiveDialogType,
        additionalInfo: String?,
        shouldShow: Boolean,
        closeHandler: SocialHive.ShowHiveDialogDataListener?
    ) : this(activity, url, shouldShow, closeHandler) {

        this.hiveDialogType = hiveDialogType
        this.additionalInfo = additionalInfo
    }

    /**
     * True only when the package has a launch intent and that intent resolves to at least one
     * activity with MATCH_DEFAULT_ONLY; a missing package returns false at the elvis.
     */
    private fun checkApplicationInstalled(packageName: String): Boolean {
        val packageManager = this.activity.packageManager
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return false

        val activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

        return activities.size > 0
    }

    /**
     * Shows the server-supplied "servertoast" text if there is one; showToast() ignores null and
     * blank values.
     */
    private fun checkServerToast(params: JSONObject) {
        showToast(params.optString("servertoast", null))
    }

    /** Remote WebView debugging is turned on for a debuggable build only. */
    private fun enableWebContentsDebuggingIfDebuggable() {
        if ((this.activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    /**
     * Maps a page's service name to a provider type. Any name not listed returns null, and callers
     * then skip the provider call, so the page gets no callback.
     */
    private fun getSocialV4ProviderType(serviceName: String): SocialV4.ProviderType? {
        return when (serviceName) {
            "googleplus" -> SocialV4.ProviderType.GOOGLE
            "huawei" -> SocialV4.ProviderType.HUAWEI
            "xiaomi" -> SocialV4.ProviderType.XIAOMI
            "qq" -> SocialV4.ProviderType.QQ
            "oppo" -> SocialV4.ProviderType.OPPO
            "vivo" -> SocialV4.ProviderType.VIVO
            "facebook" -> SocialV4.ProviderType.FACEBOOK
            "googlepgs" -> SocialV4.ProviderType.GOOGLE_PLAY_GAMES
            else -> null
        }
    }

    /**
     * Opens this app's details page in system settings in a new task; if the built URI is blank it
     * falls back to the general settings screen.
     */
    private fun handleCallAppSetting() {
        val uri = Uri.parse("package:" + this.activity.packageName)
        val intent = if (uri.toString().isBlank()) {
            Intent(Settings.ACTION_SETTINGS)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        }
        // FLAG_ACTIVITY_NEW_TASK is set on the intent, and startActivityCatching is given a
        // handler that prints any launch error.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        this.activity.startActivityCatching(intent) { it.printStackTrace() }
    }

    /**
     * The query parameters are only logged; closeParam is left as it was, so a page close before
     * any other scheme reaches the listener as a user cancel.
     */
    private fun handleCloseScheme(params: JSONObject) {
        LoggerImpl.d("handleCloseScheme params=$params")
        this.dismiss()
    }

    /**
     * Defaults: gallery source, 500 for maxLongSize, JPEG output and quality 100. A type other
     * than "camera" or "gallery" does nothing.
     */
    private fun handleGetPictureScheme(params: JSONObject) {
        LoggerImpl.d("handleGetPictureScheme [" + params + "]")
        val type = params.optString("type", "gallery")
        val maxLongSize = params.optInt("maxLongSize", 500)
        val outputSaveType = params.optString("outputFileType", "JPEG")
        val jpegQuality = params.optInt("quality", 100)

        // The two branches differ only in the HivePicture source; both send a non-blank base64
        // result to the page and only log a failure, so the page receives no callback when a pick
        // fails.
        if (type == "camera") {
            HivePicture.getPictureFromCamera(
                maxLongSize,
                outputSaveType,
                jpegQuality,
                object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        val isNotData = base64encodeString.isNullOrBlank()
                        val isData = !isNotData
                        if (result.isSuccess && !isNotData) {
                            // The base64 text goes inside single quotes in the script; base64 has
                            // no quote characters, so it cannot end the string literal early.
                            this@SocialDialog.loadUrl("javascript:window['native'].getPictureCallback('$base64encodeString')")
                        } else {
                            LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result" + " isData: $isData")
                        }
                    }
                }
            )
        } else if (type == "gallery") {
            // Photo picker branch; its result is handled exactly as in the camera branch above.
            HivePicture.getPictureFromPhotoPicker(
                maxLongSize,
                outputSaveType,
                jpegQuality,
                object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        val isNotData = base64encodeString.isNullOrBlank()
                        val isData = !isNotData
                        if (result.isSuccess && !isNotData) {
                            this@SocialDialog.loadUrl("javascript:window['native'].getPictureCallback('$base64encodeString')")
                        } else {
                            LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result" + " isData: $isData")
                        }
                    }
                }
            )
        }
    }

    /**
     * The guest UID step: with redirect_uri it loads the next page on the social server, and
     * otherwise it ends the dialog with these parameters.
     */
    private fun handleGuestAcquireUidScheme(params: JSONObject) {
        LoggerImpl.d("handleGuestAcquireUidScheme [$params]")
        this.closeParam = params
        enableWebContentsDebuggingIfDebuggable()
        // Gives null when the key is absent, so only a missing redirect_uri takes the dismiss
        // branch.
        val redirectUrl = params.optString("redirect_uri", null)
        if (redirectUrl != null) {
            val guestUrl = UrlManager.SocialWeb.server + "/" + redirectUrl
            LoggerImpl.d("SOCIAL_URL_TEST", guestUrl)
            this.loadUrl(guestUrl)
        } else {
            // Cookies are written to storage before the result goes back, so native code that
            // reads them after the listener fires sees this session.
            CookieSyncManager.getInstance().sync()

            this.dismiss()
        }
    }

    /**
     * Handles the result of the guest bind page. It needs uid, did and sessionkey and hands the
     * remaining work to an IO coroutine; without them it dismisses straight away with the raw
     * parameters.
     */
    private fun handleGuestBindScheme(params: JSONObject) {
        LoggerImpl.d("handleGuestBindScheme [" + params + "]")

        this.closeParam = params
        enableWebContentsDebuggingIfDebuggable()
        val errorCode = params.optString("error_code", "0")
        // Set before the background work starts, so a page finishing in the meantime cannot show
        // the dialog again.
        this.isDismissing = true
        // All three keys must be present; any one missing falls through to dismiss() with
        // closeParam as the parsed query.
        if (params.has("uid") && params.has("did") && params.has("sessionkey")) {
            val uid = params.optString("uid")
            val did = params.optString("did")
            val sessionKey = params.optString("sessionkey")
            val peppermint = params.optString("peppermint")
            val authorizationCode = params.optString("authorization_code")
            // closeParam is the same object as params, so the code is removed only after it has
            // been read into authorizationCode, and it never reaches the close listener.
            closeParam?.remove(SocialKeys.AUTHORIZATION_CODE)

            // The Ref wrappers let the coroutine change uid and session key in place; a new scope
            // is created on each call.
            CoroutineScope(Dispatchers.IO).launch {
                socialGuestBindCoroutine(authorizationCode, Ref.ObjectRef<String>().also { it.element = uid },
                    Ref.ObjectRef<String>().also { it.element = sessionKey }, peppermint, did, errorCode)
            }
        } else {
            this.dismiss()
        }
    }

    /**
     * Tells the caller that a guest login is wanted: it adds needGuestLogin to the parameters and
     * dismisses.
     */
    private fun handleGuestRequestLoginScheme(params: JSONObject) {
        LoggerImpl.d("handleGuestRequestLoginScheme [" + params + "]")

        this.closeParam = params
        // Booleans are kept as JSON true and not as query text; dismiss() still chooses the result
        // from error_code alone.
        this.closeParam?.put("needGuestLogin", true)
        this.dismiss()
    }

    /**
     * Starts "<appid>://" with ACTION_VIEW. If no app handles it, it opens downloadurl instead,
     * and a toast appears only when that also fails; a missing appid or downloadurl does nothing.
     */
    private fun handleLaunchAppScheme(params: JSONObject) {
        LoggerImpl.d("handleLaunchAppScheme params=$params")
        val appId = params.optString("appid", null)
        if (appId != null) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("$appId://")
                this.activity.startActivity(intent)
            } catch (ignored: ActivityNotFoundException) {
                // Gives null when the key is absent, so there is no fallback and no toast.
                val downloadUrl = params.optString("downloadurl", null)
                if (downloadUrl != null) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(downloadUrl)
                        this.activity.startActivity(intent)
                    } catch (ignored2: ActivityNotFoundException) {
                        this.showToast("Application does not exist.")
                    }
                }
            }
        }
    }

    /**
     * Decides whether an http(s) navigation leaves the web view. It returns true after handing the
     * URL to another app, and false to let the web view load it.
     */
    private fun handleLinkDownload(url: String, path: String, params: JSONObject): Boolean {
        this.checkApplicationInstalled("")
        val marker = "link/download?url="
        var index = url.indexOf(marker)
        if (index != -1) {
            val downloadURL = url.substring(index + marker.length)
            // Targets that match any of the three patterns are not opened externally here; they go
            // on to the store and .apk checks and then normally load inside the web view.
            if (!downloadURL.contains("m.studio.example/r?c=") &&
                !downloadURL.contains("m.platform.example/link/s") &&
                !downloadURL.contains("m.studio.example/b?")
            ) {
                LoggerImpl.d("handleLinkDownload shouldOverrideUrlLoading downloadURL=$downloadURL")
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(downloadURL)
                    this.activity.startActivity(intent)
                    return true
                } catch (ignored: ActivityNotFoundException) {
                    showToast("URL does not exist.")
                }
            }
        }
        // Play Store pages and any URL containing ".apk" open externally. If no activity resolves
        // them, a toast appears and the web view loads the URL itself.
        index = url.indexOf("play.google.com/store/apps")
        val apkIndex = url.indexOf(".apk")

        if (index != -1 || apkIndex != -1) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                this.activity.startActivity(intent)
                return true
            } catch (ignored: ActivityNotFoundException) {
                this.showToast("GooglePlay does not exist.")
            }
        }
        // False hands the navigation back to the web view.
        return false
    }

    /**
     * Takes the login result from the page, shows any server toast, and starts login processing on
     * an IO coroutine; this method does not dismiss.
     */
    private fun handleLoginScheme(params: JSONObject) {
        LoggerImpl.d("handleLoginScheme [" + params + "]")

        this.closeParam = params
        checkServerToast(params)

        enableWebContentsDebuggingIfDebuggable()
        val errorCode = params.optString("error_code", "0")
        val uid = params.optString("uid")
        val sessionKey = params.optString("sessionkey")
        val peppermint = params.optString("peppermint")
        val authorizationCode = params.optString("authorization_code")
        // Removed from the shared params object after being read, so the code never reaches the
        // close listener.
        closeParam?.remove(SocialKeys.AUTHORIZATION_CODE)

        // Set before the coroutine so a late onPageFinished cannot show the dialog again while
        // login is being processed.
        this.isDismissing = true

        // uid and session key are wrapped in Ref objects so the coroutine can replace them;
        // error_code defaults to "0" when the page sends none.
        CoroutineScope(Dispatchers.IO).launch {
            loginSchemeRequest(authorizationCode, Ref.ObjectRef<String>().also { it.element = uid },
                Ref.ObjectRef<String>().also { it.element = sessionKey }, peppermint, errorCode, params)
        }
    }

    /**
     * Logs the user out on this device: it blanks the stored uid, session token, peppermint and
     * PGS player id, removes the account token, disconnects every social provider, then dismisses
     * with the page's parameters.
     */
    private fun handleLogoutScheme(params: JSONObject) {
        LoggerImpl.d("handleLogoutScheme [" + params + "]")

        this.closeParam = params

        // The stored values are set to empty strings and not removed.
        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")

        Property.INSTANCE.setValue(SocialKeys.PGS_PLAYERID, "")

        SocialAccount.removeToken()
        SocialV4ProviderAdapter.allDisconnect()

        // dismiss() reports success only if the logout page's query carried error_code 0; without
        // error_code the listener gets SocialResponseFailDismissDialog.
        this.dismiss()
    }

    /**
     * Opens the page-supplied url in an external app; when no app can handle it, a toast appears.
     */
    private fun handleOpenBrowserScheme(params: JSONObject) {
        LoggerImpl.d("handleOpenBrowserScheme params=$params")
        val url = params.optString("url", null)
        // Only ActivityNotFoundException is caught here; any other exception reaches the catch in
        // schemeEvent(), which still consumes the navigation.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            this.activity.startActivity(intent)
        } catch (ignored: ActivityNotFoundException) {
            this.showToast("Browser does not exist.")
        }
    }

    /**
     * Opens an SMS composer with an empty recipient and the page's body text; when body is absent
     * it is "".
     */
    private fun handleSendSMSScheme(params: JSONObject) {
        LoggerImpl.d("handleSendSMSScheme params=$params")
        val body = params.optString("body")
        try {
            // ACTION_SENDTO with the bare "sms:" URI lets the user pick the recipient in the
            // messaging app.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("sms:")
            intent.putExtra("sms_body", body)
            this.activity.startActivity(intent)
        } catch (ignored: ActivityNotFoundException) {
            this.showToast("Application does not exist.")
        }
    }

    /**
     * Asks a provider whether the user is authorized and returns the answer through
     * window['native'].socialIsAuthorizedResult. Only two service names reach a provider; every
     * other name gets error_code -101.
     */
    private fun handleSocialIsAuthorizedScheme(params: JSONObject) {
        LoggerImpl.d("handleSocialIsAuthorizedScheme [" + params + "]")
        val service = params.optString("service")
        // If getInstance returns null, nothing is sent back to the page.
        if (service == "facebook" || service == "googleplus") {
            val providerType = getSocialV4ProviderType(service)
            if (providerType != null) {
                val provider = SocialV4ProviderAdapter.getInstance(providerType)
                provider?.handleSocialIsAuthorizedScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        val str = "javascript:window['native'].socialIsAuthorizedResult(eval($jsonObject))"
                        this@SocialDialog.loadUrl(str)
                    }
                })
            }
        } else {
            // The fallback result has the same shape as a provider result: the service, the scheme
            // type and error_code -101.
            val jsonData = JSONObject()
            try {
                jsonData.put("service", service)
                jsonData.put("type", "social/is_authorized")
                jsonData.put("error_code", -101)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The JSON text is inserted into the script as is, and eval turns it into an object
            // for the callback.
            this.loadUrl("javascript:window['native'].socialIsAuthorizedResult(eval($jsonData))")
        }
    }

    /**
     * Logs out of a single social service. Four service names reach their provider; any other name
     * gets error_code -101 through socialLogoutResultCallback.
     */
    private fun handleSocialLogoutScheme(params: JSONObject) {
        LoggerImpl.d("handleSocialLogoutScheme [" + params + "]")

        val service = params.optString("service")
        // optString with no default returns "" for a missing key, so a missing service takes the
        // -101 branch.
        if (service != null && (service == "googleplus" || service == "huawei" || service == "qq" || service == "facebook")) {
            val providerType = getSocialV4ProviderType(service)
            if (providerType != null) {
                val provider = SocialV4ProviderAdapter.getInstance(providerType)
                provider?.handleSocialLogoutScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        val str = "javascript:window['native'].socialLogoutResultCallback(eval($jsonObject))"
                        this@SocialDialog.loadUrl(str)
                    }
                })
            }
        } else {
            // Only JSONException is caught here; the sibling handlers catch Exception.
            val jsonData = JSONObject()
            try {
                jsonData.put("service", service)
                jsonData.put("type", "social/logout")
                jsonData.put("error_code", -101)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            this.loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($jsonData))")
        }
    }

    /**
     * Runs the real-name check of the added China provider and ends the dialog with the outcome in
     * closeParam. When the check fails without a special status, the flow moves to a
     * HiveUiActivity.
     */
    internal fun handleSocialRequestCheckRealNameScheme(optionJsonData: JSONObject) {
        LoggerImpl.dL("handleSocialRequestCheckRealNameScheme [" + optionJsonData + "]")
        LoggerImpl.dR("handleSocialRequestCheckRealNameScheme")

        // When no such provider was added, the else branch ends the dialog with error_code 2003,
        // which dismiss() reports as SocialResponseFailDismissDialog.
        val provider = SocialV4ProviderAdapter.addedChinaProvider
        if (provider != null) {
            provider.handleSocialRequestCheckRealName(optionJsonData, object : SocialV4ProviderAdapter.SocialSchemeListener {
                override fun onResult(jsonObject: JSONObject) {
                    // An empty result object dismisses with closeParam unchanged.
                    if (jsonObject.length() == 0) {
                        LoggerImpl.d("handleSocialRequestCheckRealNameScheme, result data is empty")
                        this@SocialDialog.dismiss()
                    } else {
                        LoggerImpl.d("handleSocialRequestCheckRealNameScheme, result data is exist")
                        try {
                            // getInt throws when error_code is missing or not a number; the catch
                            // below then dismisses.
                            if (jsonObject.getInt("error_code") == 0) {
                                LoggerImpl.d("handleSocialRequestCheckRealNameScheme, success")
                                if (this@SocialDialog.closeParam == null) {
                                    this@SocialDialog.closeParam = JSONObject()
                                }
                                // closeParam is created when needed, so success adds checkRealName
                                // 1 to any earlier parameters without replacing them.
                                this@SocialDialog.closeParam?.put("checkRealName", 1)
                                this@SocialDialog.dismiss()
                            } else {
                                LoggerImpl.d("handleSocialRequestCheckRealNameScheme, failed")
                                // For this one service name, statuses 4 and 5 end the dialog and
                                // report the status, and the check screen is not opened.
                                if (provider.getServiceName() == "vivo") {
                                    val vivoRealNameStatus = jsonObject.optInt("VivoRealNameStatus")
                                    // Any other status for this service goes on to the check
                                    // screen like other failures.
                                    if (vivoRealNameStatus == 4 || vivoRealNameStatus == 5) {
                                        LoggerImpl.d("handleSocialRequestCheckRealNameScheme, failed special case with vivo")
                                        if (this@SocialDialog.closeParam == null) {
                                            this@SocialDialog.closeParam = JSONObject()
                                        }
                                        this@SocialDialog.closeParam?.put("vivoStatusCode", vivoRealNameStatus)
                                        this@SocialDialog.dismiss()
                                        return
                                    }
                                }
                                // This dialog and the original options go to the check lifecycle,
                                // which can call back into handleSocialRequestCheckRealNameScheme,
                                // since that method is internal.
                                HiveUiActivity.launch(this@SocialDialog.activity, SocialDialogCheckRealNameLifecycle(this@SocialDialog, optionJsonData))
                            }
                        } catch (e: Exception) {
                            LoggerImpl.w("handleSocialRequestCheckRealNameScheme, exception: " + e.message)
                            this@SocialDialog.dismiss()
                        }
                    }
                }
            })
        } else {
            LoggerImpl.d("handleSocialRequestCheckRealNameScheme, provider is null")
            // This object replaces closeParam entirely, dropping any earlier parameters.
            val jsonData = JSONObject()
            try {
                jsonData.put("error_code", 2003)
                jsonData.put("error_msg", "ChinaMarket Check RealName Failed.(socialPlugin error)")
                jsonData.put("type", "auth")
            } catch (e: Exception) {
                LoggerImpl.w("handleSocialRequestCheckRealNameScheme, exception(provider is null): " + e.message)
            }
            // Set before dismiss() so the callback posted there reads these values.
            this.closeParam = jsonData
            this.dismiss()
        }
    }

    /**
     * Fetches the friend list from one of two providers into window['native'].putSocialFriendList;
     * any other service gets error_code -101.
     */
    private fun handleSocialRequestFriendsScheme(params: JSONObject) {
        LoggerImpl.dL("handleSocialRequestFriendsScheme [" + params + "]")
        LoggerImpl.dR("handleSocialRequestFriendsScheme")

        // A missing service is "" and takes the -101 branch.
        val service = params.optString("service")
        if (service == "facebook" || service == "googleplus") {
            val providerType = getSocialV4ProviderType(service)
            if (providerType != null) {
                val provider = SocialV4ProviderAdapter.getInstance(providerType)
                provider?.handleSocialRequestFriendsScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        val str = "javascript:window['native'].putSocialFriendList(eval($jsonObject))"
                        this@SocialDialog.loadUrl(str)
                    }
                })
            }
        } else {
            // Fallback result in the provider's result shape, with type social/request_friends.
            val jsonData = JSONObject()
            try {
                jsonData.put("service", service)
                jsonData.put("type", "social/request_friends")
                jsonData.put("error_code", -101)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            this.loadUrl("javascript:window['native'].putSocialFriendList(eval($jsonData))")
        }
    }

    /**
     * Fetches the user profile into window['native'].putSocialUserData. One service first needs
     * Google Play services at Configuration.minGooglePlayServices or newer; unknown services get
     * -101.
     */
    private fun handleSocialRequestUserProfileScheme(params: JSONObject) {
        LoggerImpl.dL("handleSocialRequestUserProfileScheme [" + params + "]")
        LoggerImpl.dR("handleSocialRequestUserProfileScheme")

        val service = params.optString("service")
        if (service == "googleplus") {
            // When the services are missing or too old, the page gets -101 and no provider is
            // called.
            if (!Android.isGooglePlayServicesAvailable(this.activity, true, Configuration.minGooglePlayServices)) {
                val jsonData = JSONObject()
                try {
                    jsonData.put("service", service)
                    jsonData.put("type", "social/request_user_profile")
                    jsonData.put("error_code", -101)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                this.loadUrl("javascript:window['native'].putSocialUserData(eval($jsonData))")
            } else {
                val providerType = getSocialV4ProviderType(service)
                if (providerType != null) {
                    val provider = SocialV4ProviderAdapter.getInstance(providerType)
                    provider?.handleSocialRequestUserProfileScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            val str = "javascript:window['native'].putSocialUserData(eval($jsonObject))"
                            this@SocialDialog.loadUrl(str)
                        }
                    })
                }
            }
        } else if (service == "facebook") {
            // This service needs no Play services check and goes straight to its provider.
            val providerType = getSocialV4ProviderType(service)
            if (providerType != null) {
                val provider = SocialV4ProviderAdapter.getInstance(providerType)
                provider?.handleSocialRequestUserProfileScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        val str = "javascript:window['native'].putSocialUserData(eval($jsonObject))"
                        this@SocialDialog.loadUrl(str)
                    }
                })
            }
        } else {
            // Fallback for service names not handled above, with type social/request_user_profile.
            val jsonData = JSONObject()
            try {
                jsonData.put("service", service)
                jsonData.put("type", "social/request_user_profile")
                jsonData.put("error_code", -101)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            this.loadUrl("javascript:window['native'].putSocialUserData(eval($jsonData))")
        }
    }

    /**
     * Fetches a social access token into window['native'].putSocialUserToken, grouping the
     * services by how their result is handled; an unknown service gets -101.
     */
    private fun handleSocialRequestUserTokenScheme(params: JSONObject) {
        LoggerImpl.dL("handleSocialRequestUserTokenScheme [$params]")
        LoggerImpl.dR("handleSocialRequestUserTokenScheme")

        // The four names in the first branch forward the provider result unchanged.
        val service = params.optString("service")
        when (service) {
            "googleplus", "huawei", "qq", "facebook" -> {
                val providerType = getSocialV4ProviderType(service)
                if (providerType != null) {
                    val provider = SocialV4ProviderAdapter.getInstance(providerType)
                    provider?.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            val str = "javascript:window['native'].putSocialUserToken(eval($jsonObject))"
                            this@SocialDialog.loadUrl(str)
                        }
                    })
                }
            }

            // These providers also receive the device and app identifiers on success
            "xiaomi", "oppo", "vivo" -> {
                val providerType = getSocialV4ProviderType(service)
                if (providerType != null) {
                    val provider = SocialV4ProviderAdapter.getInstance(providerType)
                    provider?.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(jsonObject: JSONObject) {
                            // The identifiers are added only to a result with error_code 0; a
                            // failure goes to the page as the provider returned it.
                            if (jsonObject.has("error_code") && jsonObject.optInt("error_code") == 0) {
                                try {
                                    jsonObject.put("did", HiveLifecycle.did ?: "")
                                    jsonObject.put("appid", Configuration.appId)
                                    jsonObject.put("peppermint_version", Android.appVersion)
                                } catch (e: Exception) {
                                    LoggerImpl.w("handleSocialRequestUserTokenScheme exception: ${e.message}")
                                }
                            }
                            val str = "javascript:window['native'].putSocialUserToken(eval($jsonObject))"
                            this@SocialDialog.loadUrl(str)
                        }
                    })
                }
            }

            "googlepgs" -> {
                // Like the profile request, this service needs Google Play services at the
                // configured minimum version and otherwise answers -101 without calling a
                // provider.
                if (!Android.isGooglePlayServicesAvailable(this.activity, true, Configuration.minGooglePlayServices)) {
                    val jsonData = JSONObject()
                    try {
                        jsonData.put("service", service)
                        jsonData.put("type", "social/request_user_token")
                        jsonData.put("error_code", -101)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    this.loadUrl("javascript:window['native'].putSocialUserToken(eval($jsonData))")
                } else {
                    val providerType = getSocialV4ProviderType(service)
                    if (providerType != null) {
                        val provider = SocialV4ProviderAdapter.getInstance(providerType)
                        provider?.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                            override fun onResult(jsonObject: JSONObject) {
                                val str = "javascript:window['native'].putSocialUserToken(eval($jsonObject))"
                                this@SocialDialog.loadUrl(str)
                            }
                        })
                    }
                }
            }

            else -> {
                // Fallback for any other name, including "", with type social/request_user_token.
                val jsonData = JSONObject()
                try {
                    jsonData.put("service", service)
                    jsonData.put("type", "social/request_user_token")
                    jsonData.put("error_code", -101)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                this.loadUrl("javascript:window['native'].putSocialUserToken(eval($jsonData))")
            }
        }
    }

    /**
     * Runs on the main thread through show(). With shouldShow the root becomes visible right after
     * the load is posted; otherwise onPageFinished shows it.
     */
    private fun internalShow() {
        this.loadUrlCI(this.url)
        if (this.shouldShow) {
            this.showWebView()
        }
    }

    /**
     * Used for navigation and for the javascript: callbacks from provider listeners, which may run
     * off the main thread; posting to the web view moves the load onto its thread.
     */
    internal fun loadUrl(url: String) {
        LoggerImpl.d("loadUrl [$url]")
        // The token is read when this method is called, not when the posted load runs.
        this.webView.oauthToken = HiveLifecycle.getAccount().oauthToken
        this.webView.post {
            this.webView.loadUrl(url)
        }
    }

    /**
     * Sends url as a POST whose body is a JSON object with account, language, cookie and
     * flow-specific fields. The whole body is built inside the posted block, so values are read
     * when it runs.
     */
    internal fun loadUrlCI(url: String) {
        LoggerImpl.d("loadUrl [$url]")
        this.webView.post {
            val params = JSONObject()
            params.put(HiveKeys.KEY_vid, HiveLifecycle.getAccount().vid)
            params.put(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
            // getDefaultData() must return text that parses as a JSON object, or the constructor
            // throws inside this block.
            params.put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
            params.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            params.put(HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())

            // For a chatbot dialog, additionalInfo becomes a "click_chatbot" action whose param is
            // the empty string or the parsed JSON object. The action object is added as a string,
            // not a nested object; for other dialog types a non-empty value is added as plain
            // text.
            this.additionalInfo?.let { it ->
                if (this.hiveDialogType == SocialHive.HiveDialogType.CHATBOT) {
                    val chatbotData = JSONObject()
                    chatbotData.put(HiveKeys.KEY_action, "click_chatbot")

                    // A non-empty value must be valid JSON object text, since JSONObject(it)
                    // throws otherwise.
                    if (it.isEmpty()) {
                        chatbotData.put(HiveKeys.KEY_param, it)
                    } else {
                        chatbotData.put(HiveKeys.KEY_param, JSONObject(it))
                    }

                    params.put(HiveKeys.KEY_chatbot, chatbotData.toString())
                } else if (it.isNotEmpty()) {
                    params.put(HiveKeys.KEY_additionalInfo, it)
                }
            }

            // A contains check, so any URL that includes the login URL also gets the current
            // guest-button flag.
            if (url.contains(UrlManager.SocialWeb.login)) {
                params.put("is_show_guest", SocialHiveImpl.getGuestLoginButton())
            }
            // PKCE parameters for the login and guest bind pages
            if (url.contains(UrlManager.SocialWeb.login) || url.contains(UrlManager.SocialWeb.guestBind)) {
                // A new verifier on every load overwrites the one kept on this instance, so only
                // the challenge from the latest login or bind load matches the stored
                // codeVerifier.
                codeVerifier = Crypto.generateCodeVerifier()
                val challengeCode = Crypto.generateCodeChallenge(codeVerifier!!)
                params.put(HiveKeys.KEY_client_id, Configuration.primaryClientId)
                params.put(HiveKeys.KEY_code_challenge, challengeCode)
                params.put(HiveKeys.KEY_code_challenge_method, "S256")
            }

            // Both modules are optional; if either lookup or the cast fails, the wechat fields are
            // left out.
            val iapModule = HiveModuleManager.getHiveModule(HiveIapV4::class.java.name) as? HiveIapV4
            // The wechat flag and app id are sent only when the selected market is HIVE_LEBI and
            // the Lebi module reports that wechat pay can be used.
            if (iapModule != null && iapModule.selectedMarket == IAPV4.IAPV4Type.HIVE_LEBI) {
                val lebiModule = (HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi)
                    ?.takeIf { it.canUseWechatPay() }
                if (lebiModule != null) {
                    params.put(HiveKeys.KEY_is_wechat, "Y")
                    params.put(HiveKeys.KEY_wid, lebiModule.wechatAppId)
                }
            }

            (HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement)?.let {
                // The user engagement module, when present, adds its own event fields to the same
                // body.
                it.appendEventQueryParameters(params)
            }

            // Read again inside the block, so the token is the one current when the request is
            // sent.
            this.webView.oauthToken = HiveLifecycle.getAccount().oauthToken
            // The body is the JSON text encoded as UTF-8 bytes.
            this.webView.postUrlCI(url, params.toString().toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Shared touch logic for the close text and arrow. Coordinates are measured from the text
     * view's left edge; the arrow listener adjusts its events to match. Returns true to consume
     * down, move and up events.
     */
    private fun onCloseButtonTouch(event: MotionEvent, delayMillis: Long): Boolean {
        // The press area runs from the text's top-left to the arrow's bottom-right, in the
        // parent's coordinates.
        val rect = Rect(
            closeButtonText.left,
            closeButtonText.top,
            closeButton.right,
            closeButton.bottom
        )

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            MotionEvent.ACTION_UP -> {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
                // Event coordinates are relative to the text view, so they are offset by the
                // rectangle's origin before the check. A release inside dismisses; a release
                // outside only reverses the colours.
                if (rect.contains(rect.left + event.x.toInt(), rect.top + event.y.toInt())) {
                    // The delay gives the reverse animation time to run before the dialog closes.
                    Handler(Looper.getMainLooper()).postDelayed({ this.dismiss() }, delayMillis)
                }
            }
            // Dragging out of the area returns the colours, and dragging back in highlights them
            // again.
            MotionEvent.ACTION_MOVE -> {
                if (rect.contains(rect.left + event.x.toInt(), rect.top + event.y.toInt())) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }
            else -> return false
        }
        // Any action not handled above returns false from the else branch, so this line is reached
        // only for down, up and move.
        return true
    }

    // Scales a base size by the screen width in dp (pixels unless isText is set)
    private fun setTopBarSize(size: Int, isText: Boolean): Int {
        // Converts a base size into a size for this screen, using the width in dp to choose a
        // divisor. Landscape and portrait use different thresholds, and the narrowest screens
        // halve the base.
        val dm = activity.resources.displayMetrics

        // In multi-window mode the window's display size is used; otherwise the full physical
        // display size is used.
        val point = if (Build.VERSION.SDK_INT >= 24 && this.activity.isInMultiWindowMode) {
            Android.getDisplaySize(this.activity)
        } else {
            Android.getRealDisplaySize(this.activity)
        }
        // Pixels over density gives dp: 1600 px at density 2.0 is 800 dp.
        val dpWidth = (point.x / dm.density)
        val dpHeight = (point.y / dm.density)

        // Landscape example: at 800 dp wide, 68 divided by 1.25 gives 54.4. Portrait example: at
        // 360 dp wide, 68 divided by 1.7777778 gives about 38.25.
        val size = if (dpWidth > dpHeight) {
            when {
                dpWidth >= 1024 -> size / 1f
                dpWidth >= 768 -> size / 1.25f
                dpWidth >= 736 -> size / 1.3043479f
                dpWidth >= 640 -> size / 1.5f
                dpWidth >= 568 -> size / 1.6901408f
                else -> size / 2f
            }
        } else {
            when {
                dpWidth >= 640 -> size / 1f
                dpWidth >= 600 -> size / 1.0666667f
                dpWidth >= 480 -> size / 1.3333334f
                dpWidth >= 414 -> size / 1.5458937f
                dpWidth >= 360 -> size / 1.7777778f
                else -> size / 2f
            }
        }

        // Non-text sizes are floored and then converted from dp to pixels: 54.4 becomes 54 dp,
        // which is 108 px at density 2.0. Text sizes are not converted, since setTextSize applies
        // its own units.
        val dps = if (!isText)
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                Math.floor(size.toDouble()).toFloat(),
                dm
            )
        else
            size

        // Rounds to the nearest whole number, so a text base of 28 at 800 dp wide gives 22.
        return Math.round(dps)
    }

    /**
     * For an isClear dialog, turns the top and bottom bars into black at alpha 0xCC and makes the
     * web view background transparent. Otherwise it only logs.
     */
    private fun setTransparentUI() {
        if (this.isClear) {
            LoggerImpl.i("SocialDialog, set alpha (login page)")
            this.topLayout?.let {
                it.setBackgroundColor(Color.BLACK)
                // The alpha is set on the drawable created by setBackgroundColor just above, so
                // this call must come after it.
                it.background.alpha = 0xCC
            }
            this.webView?.let {
                // With a transparent web view, transparent areas of the page show the layout
                // underneath.
                it.setBackgroundColor(Color.TRANSPARENT)
            }
            this.bottomLayout?.let {
                it.setBackgroundColor(Color.BLACK)
                it.background.alpha = 0xCC
            }
        } else {
            LoggerImpl.i("SocialDialog, set alpha (login page) isClear false")
        }
    }

    /**
     * Shows a short toast, doing nothing for null or blank text.
     */
    private fun showToast(msg: String?) {
        if (msg != null && !msg.isBlank()) {
            // Posted to the UI thread so handlers and coroutines on other threads can call it.
            this.activity.runOnUiThread {
                Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Makes the decor view and the root visible, unless a dismiss or a login or guest bind flow
     * has already started.
     */
    private fun showWebView() {
        if (!this.isDismissing) {
            val window = this.activity.window
            if (window != null) {
                window.decorView?.visibility = View.VISIBLE
            }
            this.socialRootView?.visibility = View.VISIBLE
        }
    }

    /**
     * Sizes the top bar and close controls from fixed base values through setTopBarSize(). It runs
     * at construction and again on every configuration change.
     */
    private fun updateNativeTopBar() {
        // A base of 68 is the bar height; the arrow uses 16 by 26 with a right margin of 20, and
        // the text uses a margin of 10 and size 28.
        this.topLayout.layoutParams.height = this.setTopBarSize(68, false)

        // The cast requires the arrow's parent in the layout to be a RelativeLayout.
        val closeBtnParams = this.closeButton.layoutParams as RelativeLayout.LayoutParams
        closeBtnParams.width = this.setTopBarSize(16, false)
        closeBtnParams.height = this.setTopBarSize(26, false)
        closeBtnParams.rightMargin = this.setTopBarSize(20, false)

        (this.closeButtonText.layoutParams as RelativeLayout.LayoutParams).rightMargin = this.setTopBarSize(10, false)

        // The Kotlin textSize setter calls setTextSize(float), which reads the value in sp.
        this.closeButtonText.textSize = this.setTopBarSize(28, true).toFloat()

        // Asks the bar to redraw after its layout params were changed in place.
        this.topLayout.invalidate()
    }

    /**
     * Stops the web view and sends the result to the close listener on the main thread. This
     * method does not finish the activity, and each call posts its own callback.
     */
    fun dismiss() {
        this.isDismissing = true
        // Stops any load in progress so onPageFinished cannot show the dialog again after this
        // point.
        this.webView.stopLoading()

        LoggerImpl.d("runCloseCallback")
        // Posted, so handlers that set closeParam just before calling dismiss() have their values
        // read.
        Handler(Looper.getMainLooper()).post {
            this.closeHandler?.let {
                // A closeParam of null skips this block and falls through to the user-cancel
                // result at the end.
                closeParam?.run {
                    // Query parameters are strings, and optInt parses numeric strings: error_code
                    // "0" is read as 0 and reports Success, while a missing or non-numeric code is
                    // read as -1.
                    if (optInt("error_code", -1) == 0) {
                        it.onShowHiveDialogWithData(
                            ResultAPI(
                                0,
                                ResultAPI.Code.Success, ""
                            ),
                            closeParam
                        )
                        return@post
                    }

                    // Compared with the RefundUser code's own value, and reported with that code.
                    if (optInt("error_code", -1) == ResultAPI.Code.RefundUser.value) {
                        it.onShowHiveDialogWithData(
                            ResultAPI(
                                0,
                                ResultAPI.Code.RefundUser,
                                ""
                            ),
                            closeParam
                        )
                        return@post
                    }
                    // error_code 1801 is reported as AuthInvalidUser.
                    if (optInt("error_code", -1) == 1801) {
                        it.onShowHiveDialogWithData(
                            ResultAPI(
                                -16,
                                ResultAPI.Code.AuthInvalidUser,
                                ""
                            ),
                            closeParam
                        )
                        return@post
                    }

                    // error_code -12000 is reported as CommonLibraryMissing, with
                    // "HiveIapV4:Repayment" as the message.
                    if (optInt("error_code", -1) == -12000) {
                        it.onShowHiveDialogWithData(
                            ResultAPI(
                                -13,
                                ResultAPI.Code.CommonLibraryMissing,
                                "HiveIapV4:Repayment"
                            ),
                            closeParam
                        )
                        return@post
                    }

                    // Any other code, for example the 2003 set when no China provider exists, is
                    // reported as SocialResponseFailDismissDialog. The closeParam is passed along
                    // so the caller can read the details.
                    it.onShowHiveDialogWithData(
                        ResultAPI(
                            ResultAPI.RESULT_COMMON_UNKNOWN,
                            ResultAPI.Code.SocialResponseFailDismissDialog,
                            ""
                        ),
                        closeParam
                    )
                    return@post
                }

                // No closeParam means no scheme reported a result, so this is treated as the user
                // cancelling and the listener gets null data.
                it.onShowHiveDialogWithData(
                    ResultAPI(
                        -6,
                        ResultAPI.Code.SocialHIVESocialDialogClosed,
                        "User Cancel"
                    ),
                    null
                )
            }
        }
    }

    /**
     * Meant for the host activity's back handling: it goes back one page when there is history,
     * and dismisses otherwise.
     */
    fun onBackPressed(): Boolean {
        if (this.webView.canGoBackOrForward(-1)) {
            this.webView.goBackOrForward(-1)
        } else {
            this.dismiss()
        }
        // Always returns true, so the caller treats the back press as consumed in both cases.
        return true
    }

    /**
     * Stores extra data for the dialog and copies its showGuestLogin flag into SocialHiveImpl. A
     * missing flag becomes false, and the change affects the next login page body built by
     * loadUrlCI().
     */
    fun setAdditionalPostData(jsonData: JSONObject) {
        this.additionalJsonData = jsonData

        try {
            // Must come before show() for the first login load to see it, because loadUrlCI()
            // reads the flag when its posted block runs.
            SocialHiveImpl.setGuestLoginButton(jsonData.optBoolean("showGuestLogin"))
        } catch (e: Exception) {
            LoggerImpl.w("setAdditionalPostData, exception : ${e.message}")
        }
    }

    /**
     * Can be called from any thread; the load and show always happen on the main looper.
     */
    fun show() {
        // Posted, so it runs after the current main-thread work, including any
        // setAdditionalPostData() made just after show() on the main thread.
        Handler(Looper.getMainLooper()).post {
            this.internalShow()
        }
    }

    /**
     * Sorts every URL that the web view client passes to this handler. It returns false only for
     * the "about" scheme, returns handleLinkDownload()'s answer for http(s), and consumes c2shub
     * and every other scheme.
     */
    inner class SocialWebSchemeHandler() : HiveSchemeHandler() {
        /**
         * Parses the URL's query into a flat JSONObject of decoded strings that every handler
         * receives, then dispatches on the scheme, host and path.
         */
        override fun schemeEvent(view: WebView, schemeObj: Scheme): Boolean {
            try {
                LoggerImpl.d("SocialWebViewClient shouldOverrideUrlLoading url=${schemeObj.url}")

                val uri = Uri.parse(schemeObj.url)
                val scheme = uri.scheme
                // The encoded query is used so that the split on & and = happens before
                // percent-decoding; a value containing %26 therefore stays one value.
                val query = uri.encodedQuery
                LoggerImpl.d("HIVE_URI", "Scheme=$scheme")
                LoggerImpl.dL("HIVE_URI", "Query=$query")

                val params = JSONObject()
                // Values stay strings: "error_code=0&uid=7" gives {"error_code":"0","uid":"7"}. A
                // later duplicate key overwrites an earlier one.
                if (query != null && !query.isBlank()) {
                    // Split "key=value" pairs, ignoring trailing empty segments
                    query.split("&".toRegex())
                        .run {
                            // Trailing empty pieces are cut: "a=1&b=2&&" gives ["a=1","b=2"]. A
                            // query made only of & characters gives nothing.
                            val listLastIndex = indexOfLast {
                                it.isNotEmpty()
                            }
                            if (listLastIndex < 0) {
                                emptyList()
                            } else {
                                take(listLastIndex + 1)
                            }
                        }
                        .forEach {
                            // The limit of 2 keeps later = signs in the value: "r=a=b" gives r
                            // "a=b". A piece without = is skipped.
                            val dic = it.split("=".toRegex(), 2)
                            if (dic.size == 2) {
                                // Each key and value is percent-decoded separately.
                                params.put(Uri.decode(dic[0]), Uri.decode(dic[1]))
                            }
                        }
                }

                // "about" URLs stay in the web view; http and https go through the download
                // checks.
                when (scheme) {
                    "about" -> return false
                    "http", "https" -> {
                        val host = uri.host
                        val path = uri.path ?: ""
                        LoggerImpl.d("HIVE_URI", "host=$host")
                        LoggerImpl.d("HIVE_URI", "Path=$path")
                        // The path and params are passed but not used by that method, which
                        // decides on the full URL only.
                        return handleLinkDownload(schemeObj.url, path, params)
                    }
                    "c2shub" -> {
                        val host = uri.host
                        val path = uri.path ?: ""
                        LoggerImpl.d("HIVE_URI", "host=$host")
                        LoggerImpl.d("HIVE_URI", "Path=$path")
                        // Dispatches on the host, and for guest and social on the path as well. An
                        // unknown host or path does nothing, but the navigation is still consumed.
                        when (host) {
                            "close" -> this@SocialDialog.handleCloseScheme(params)
                            "launchapp" -> this@SocialDialog.handleLaunchAppScheme(params)
                            "sendsms" -> this@SocialDialog.handleSendSMSScheme(params)
                            "openbrowser" -> this@SocialDialog.handleOpenBrowserScheme(params)
                            "getpicture" -> this@SocialDialog.handleGetPictureScheme(params)

                            "login" -> this@SocialDialog.handleLoginScheme(params)

                            "guest" -> {
                                // Only these exact paths are handled; a trailing slash or other
                                // path falls through without action.
                                when (path) {
                                    "/request_login" -> this@SocialDialog.handleGuestRequestLoginScheme(params)
                                    "/bind" -> this@SocialDialog.handleGuestBindScheme(params)
                                    "/candidate_uid" -> this@SocialDialog.handleGuestAcquireUidScheme(params)
                                }
                            }

                            "logout" -> this@SocialDialog.handleLogoutScheme(params)

                            "social" -> {
                                when (path) {
                                    "/is_authorized" -> this@SocialDialog.handleSocialIsAuthorizedScheme(params)
                                    "/request_friends" -> this@SocialDialog.handleSocialRequestFriendsScheme(params)
                                    "/request_user_profile" -> this@SocialDialog.handleSocialRequestUserProfileScheme(params)
                                    "/request_user_token" -> this@SocialDialog.handleSocialRequestUserTokenScheme(params)
                                    "/logout" -> this@SocialDialog.handleSocialLogoutScheme(params)
                                }
                            }

                            "callappsettings" -> this@SocialDialog.handleCallAppSetting()
                        }

                        // c2shub URLs never load in the web view.
                        return true
                    }
                }

                // Any other scheme, such as market or intent links, is handed to the system with
                // ACTION_VIEW.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    this@SocialDialog.activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }
                // Consumed even when no app handled it, so the web view never tries to load an
                // unknown scheme.
                return true
            } catch (e: Exception) {
                // Any error in parsing or in a handler is logged and the URL is consumed, so a
                // failed scheme never loads as a page.
                LoggerImpl.w("SocialWebSchemeHandler schemeEvent exception: ${e.message}")
                return true
            }
        }
    }

    /**
     * Hooks the page lifecycle: the spinner follows loading, the chatbot page forces portrait, a
     * hidden dialog appears on the first finished page, and load errors are shown as toasts.
     */
    inner class SocialWebViewClient() : HiveWebViewClient(
        schemeHandler = SocialWebSchemeHandler()
    ) {
        /**
         * Runs for each new main-frame navigation the web view starts, including javascript: loads
         * in some cases.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("SocialWebviewClient onPageStarted url=$url")

            // The spinner stays visible until onPageFinished hides it.
            this@SocialDialog.spinner.visibility = View.VISIBLE

            // Query and fragment are removed before matching, so extra parameters do not stop the
            // chatbot URL from matching.
            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                this@SocialDialog.activity.requestedOrientation = (SCREEN_ORIENTATION_PORTRAIT)
            } else {
                // Restores the saved orientation only if portrait is still set, leaving any other
                // requested orientation alone.
                if (this@SocialDialog.activity.requestedOrientation == SCREEN_ORIENTATION_PORTRAIT) {
                    this@SocialDialog.activity.requestedOrientation = (this@SocialDialog.originOrientation)
                }
            }
        }

        /**
         * Hides the spinner and, for a dialog created with shouldShow false, makes it visible;
         * showWebView() still refuses once dismissing has started.
         */
        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d("SocialWebviewClient onPageFinished url=$url")

            this@SocialDialog.spinner.visibility = View.GONE
            // With shouldShow true the dialog is already visible from internalShow().
            if (!this@SocialDialog.shouldShow) {
                this@SocialDialog.showWebView()
            }
        }

        /**
         * Shows the error description as a toast. A dialog that is still waiting to be shown is
         * dismissed with its current closeParam, which is usually null and so reported as a user
         * cancel.
         */
        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.d("SocialWebviewClient receivedErrorEvent error($errorCode):$description")

            this@SocialDialog.showToast("Error : $description")
            // A dialog that is already visible stays open after an error, so the user can go back
            // or close it.
            if (!this@SocialDialog.shouldShow) {
                this@SocialDialog.dismiss()
            }
        }

        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)
            val builder = Uri.Builder()
            builder.scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
            return builder.build().toString()
        }
    }

    /**
     * An invisible view added on top of the layout only so that its onConfigurationChanged can
     * run; the activity itself gets no override here.
     */
    inner class DummyView(context: Context) : View(context) {
        override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
            super.onConfigurationChanged(newConfig)
            LoggerImpl.d("DummyView onConfigurationChanged")
            // Recomputes the bar sizes after rotation or a window size change, because
            // setTopBarSize() depends on the current display width.
            this@SocialDialog.updateNativeTopBar()
        }
    }
}

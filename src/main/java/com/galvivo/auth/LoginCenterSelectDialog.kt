package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.base.Android
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.webview.HiveSchemeHandler

import java.io.UnsupportedEncodingException

@Suppress("DEPRECATION")
class LoginCenterSelectDialog {
	// Login WebView Activity
	private val activity: Activity
    /**
     * Set only by the six-argument constructor. While null, TextUtils.equals in schemeEvent
     * matches only when the incoming field is also null.
     */
    private var scheme: String? = null
    private var host: String? = null

	// Login WebView
	private val showing: Boolean
		get() = ::webViewDialog.isInitialized && webViewDialog.isShowing
	private lateinit var webViewDialog: Dialog
	private lateinit var topLayout: RelativeLayout
	private lateinit var closeButton: ImageView
	private lateinit var closeButtonText: TextView
	private lateinit var closeButtonAnimation: ColorAnimation
	private lateinit var closeButtonTextAnimation: ColorAnimation

	/**
	 * Result passed to the listener on dismiss. It holds the full URL for a configured-scheme
	 * match, the vid parameter for a c2s match, and stays null otherwise.
	 */
	private var select: String? = null
	private var authLoginCenterSelectDialogListener: AuthLoginCenterSelectDialogListener? = null

	/**
	 * Called from the dialog's dismiss listener, so it fires on every dismissal path, including
	 * dismiss() and the close button.
	 */
	interface AuthLoginCenterSelectDialogListener {
		fun onWebViewFinish(select: String?)
	}

	inner class WebViewCallBack : HiveWebViewClient(LoginCenterSchemeHandler()) {
		/**
		 * Built lazily from the outer activity on the first page start and reused for later pages;
		 * being cancellable lets the user hide it with back.
		 */
		internal val webProgressDialog: ProgressDialog by lazy {
			ProgressDialog(activity).also {
				it.setMessage(setLoadingText())
				it.setCancelable(true)
			}
		}

		private fun setLoadingText(): String {
			return Resource.getString("hive_logincenter_select_dialog_loading") ?: "Loading..."
		}

		/**
		 * onPageStarted shows the progress dialog on each navigation, so it is closed here only if
		 * it is still up.
		 */
		override fun onPageFinished(view: WebView, url: String) {
			LoggerImpl.d(AuthDataInterface.TAG, "[LoginCenterSelectDialog] onPageFinished url: $url")
			super.onPageFinished(view, url)

			if (webProgressDialog.isShowing) {
				webProgressDialog.dismiss()
			}
		}

		override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
			super.onPageStarted(view, url, favicon)
			LoggerImpl.d(AuthDataInterface.TAG, "[LoginCenterSelectDialog] onPageStarted url: $url")
			webProgressDialog.show()
		}
	}

	inner class LoginCenterSchemeHandler : HiveSchemeHandler() {
		/**
		 * One-way latch: the first matching scheme wins, and any later match falls through to
		 * super because nothing resets the flag.
		 */
		var isProgressingScheme = false

		override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
			LoggerImpl.dL(AuthDataInterface.TAG, "[LoginCenterSelectDialog] schemeEvent: $scheme")
			LoggerImpl.dR(AuthDataInterface.TAG, "[LoginCenterSelectDialog] schemeEvent")

			try {
                if (TextUtils.equals(this@LoginCenterSelectDialog.scheme, scheme.scheme)
                    && TextUtils.equals(this@LoginCenterSelectDialog.host, scheme.host)
                    && !isProgressingScheme) {
					isProgressingScheme = true
					select = scheme.url
					webViewDialog.dismiss()
					return true
				} else if (TextUtils.equals("c2s", scheme.scheme)
                    && TextUtils.equals("logincenter", scheme.host)
                    && !isProgressingScheme) {
					isProgressingScheme = true
					select = scheme.parameter["vid"]
					webViewDialog.dismiss()
					return true
				}
			} catch (e: Exception) {
				LoggerImpl.w(AuthDataInterface.TAG, "[LoginCenterSelectDialog] schemeEvent Exception : $e")
			}
			return super.schemeEvent(view, scheme)
		}
	}

    constructor(activity: Activity,
                url: String,
                postData: String,
                onPostWebViewListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(AuthDataInterface.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(AuthDataInterface.TAG, "[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        this.authLoginCenterSelectDialogListener = onPostWebViewListener
        this.webViewDialog = this.onCreateWebViewDialog(url, postData)
    }

    constructor(activity: Activity,
                url: String,
                postData: String,
                scheme: String,
                host: String,
                onPostWebViewListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(AuthDataInterface.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(AuthDataInterface.TAG, "[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        this.scheme = scheme
        this.host = host
        this.authLoginCenterSelectDialogListener = onPostWebViewListener
        this.webViewDialog = this.onCreateWebViewDialog(url, postData)
    }

	/**
	 * The client is attached and the OAuth token is set before postUrlCI, so the first page's
	 * callbacks and request already use them.
	 */
	private fun createWebView(webview: HiveWebView, strURL: String, postData: String): View {
		var postBynaryData = postData
		if (TextUtils.isEmpty(postData)) {
			postBynaryData = ""
		}
		webview.settings.builtInZoomControls = true
		webview.settings.useWideViewPort = true
		webview.setPadding(0, 0, 0, 0)
		webview.webViewClient = WebViewCallBack()
		webview.settings.javaScriptEnabled = true

		try {
			webview.oauthToken = HiveLifecycle.account.oauthToken
			webview.postUrlCI(strURL, postBynaryData.toByteArray(Charsets.UTF_8))
		} catch (e: UnsupportedEncodingException) {
			LoggerImpl.w(AuthDataInterface.TAG, "[LoginCenterSelectDialog] createWebView Exception : $e")
		}
		return webview
	}

	@SuppressLint("ClickableViewAccessibility")
	private fun onCreateWebViewDialog(strURL: String, postData: String): Dialog {
		// Every view below is looked up by name through Resource, so the social_dialog layout must
		// contain each of these ids with matching view types.
		val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)

		val webView: HiveWebView
		val loadingBar: ProgressBar

		// Registered before the views are wired, so any later dismissal reports select.
		dialog.setOnDismissListener { authLoginCenterSelectDialogListener?.onWebViewFinish(select) }
		dialog.setContentView(Resource.getLayoutId(activity, "social_dialog"))
		topLayout = dialog.findViewById(Resource.getViewId(activity, "social_DialogTopBar"))
		webView = dialog.findViewById(Resource.getViewId(activity, "social_HiveWebview"))
		loadingBar = dialog.findViewById(Resource.getViewId(activity, "social_HiveSpinner"))
		closeButton = dialog.findViewById(Resource.getViewId(activity, "social_BackToGameArrow"))
		closeButtonText = dialog.findViewById(Resource.getViewId(activity, "social_BackToGame"))
		// Must run after topLayout, closeButton and closeButtonText are assigned, because it
		// resizes their layout params.
		updateNativeTopBar()
		loadingBar.visibility = View.GONE;

		// The pressed colours are white over the text and black over the arrow, each at alpha 0x75
		// out of 0xFF.
		val nativeClickColor = Color.argb(0x75, 0xFF, 0xFF, 0xFF)
		val titleClickColor = Color.argb(0x75, 0x00, 0x00, 0x00)
		val animationDuration: Long = 150

		closeButtonTextAnimation = ColorAnimation(closeButtonText, Color.WHITE, nativeClickColor, animationDuration)
		closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, titleClickColor, animationDuration)

		closeButtonText.setOnTouchListener { v, event -> onCloseButtonTouch(event, animationDuration) }

		closeButton.setOnTouchListener { v, event ->
			// Shift the touch into the coordinate space of the text, where the shared button rect starts
			val offsetX = closeButton.left - closeButtonText.left
			event.setLocation(event.x + offsetX, event.y)
			onCloseButtonTouch(event, animationDuration)
		}

		this.createWebView(webView, strURL, postData)

		return dialog
	}

	/**
	 * The hit rect runs from the text's left/top to the arrow's right/bottom in parent
	 * coordinates. Event coordinates are local to the touched view, so adding the rect's left/top
	 * maps them into that space. For example, with the text's left at 100 and the arrow's left at
	 * 180, an arrow touch at x=5 is shifted to 85 and checked at 185.
	 */
	private fun onCloseButtonTouch(event: MotionEvent, animationDuration: Long): Boolean {
		val buttonRect = Rect(closeButtonText.left, closeButtonText.top, closeButton.right, closeButton.bottom)

		when (event.action) {
			MotionEvent.ACTION_DOWN -> {
				closeButtonTextAnimation.startChangeAnimation()
				closeButtonAnimation.startChangeAnimation()
			}

			MotionEvent.ACTION_UP -> {
				// On release inside the rect, the dismiss is delayed by the animation duration so
				// the press colour finishes first. On release outside, the colours fade back.
				if (buttonRect.contains(buttonRect.left + event.x.toInt(), buttonRect.top + event.y.toInt())) {
					val handler = Handler(Looper.getMainLooper())
					handler.postDelayed({ dismiss() }, animationDuration)
				} else {
					closeButtonTextAnimation.startReverseAnimation()
					closeButtonAnimation.startReverseAnimation()
				}
			}

			MotionEvent.ACTION_MOVE -> {
				if (buttonRect.contains(buttonRect.left + event.x.toInt(), buttonRect.top + event.y.toInt())) {
					closeButtonTextAnimation.startChangeAnimation()
					closeButtonAnimation.startChangeAnimation()
				} else {
					closeButtonTextAnimation.startReverseAnimation()
					closeButtonAnimation.startReverseAnimation()
				}
			}

			else -> return false
		}
		return true
	}

	/**
	 * Picks a divisor from bucket thresholds on the width in dp, using one table when the screen
	 * is wider than tall and another otherwise. For example, a portrait 360dp width with size 68
	 * gives 68/1.777777778 = 38.25, which floors to 38 and becomes 114 px at density 3. Text sizes
	 * skip the floor and dp conversion, and the rounded value goes to setTextSize(float), which
	 * treats it as sp.
	 */
	private fun setTopBarSize(size: Int, isText: Boolean): Int {
		val dipSize: Float
		val metrics = this.activity.getResources().getDisplayMetrics()
		var pixelSize = 0f
		// In multi-window mode the size comes from Android.getDisplaySize; otherwise it comes from
		// Android.getRealDisplaySize.
		val displaySize: Point = if (this.activity.isInMultiWindowMode()) {
			Android.getDisplaySize(this.activity)
		} else {
			Android.getRealDisplaySize(this.activity)
		}
		val width = displaySize.x.toFloat()
		val height = displaySize.y.toFloat()
		if (width / metrics.density > height / metrics.density) {
			if (width / metrics.density >= 1024.0f) {
				dipSize = size.toFloat()
			} else if (width / metrics.density < 1024.0f && width / metrics.density >= 768.0f) {
				dipSize = size / 1.25f
			} else if (width / metrics.density < 768.0f && width / metrics.density >= 736.0f) {
				dipSize = size / 1.30434783f
			} else if (width / metrics.density < 736.0f && width / metrics.density >= 640.0f) {
				dipSize = size / 1.5f
			} else if (width / metrics.density < 640.0f && width / metrics.density >= 568.0f) {
				dipSize = size / 1.69014084f
			} else {
				dipSize = size / 2.0f
			}
		} else {
			if (width / metrics.density >= 640.0f) {
				dipSize = size.toFloat()
			} else if (width / metrics.density < 640.0f && width / metrics.density >= 600.0f) {
				dipSize = size / 1.066666667f
			} else if (width / metrics.density < 600.0f && width / metrics.density >= 480.0f) {
				dipSize = size / 1.33333333f
			} else if (width / metrics.density < 480.0f && width / metrics.density >= 414.0f) {
				dipSize = size / 1.545893720f
			} else if (width / metrics.density < 414.0f && width / metrics.density >= 360.0f) {
				dipSize = size / 1.777777778f
			} else {
				dipSize = size / 2.0f
			}
		}
		if (isText) {
			pixelSize = dipSize
		} else {
			pixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.floor(dipSize.toDouble()).toInt().toFloat(), metrics)
		}

		return Math.round(pixelSize)
	}

	private fun updateNativeTopBar() {
		// Each argument is a base size that setTopBarSize scales down for narrower screens;
		// invalidate() asks for a redraw with the new sizes.
		topLayout.layoutParams.height = setTopBarSize(68, false)

		var params = closeButton.layoutParams as RelativeLayout.LayoutParams
		params.width = setTopBarSize(16, false)
		params.height = setTopBarSize(26, false)
		params.rightMargin = setTopBarSize(20, false)
		params = closeButtonText.layoutParams as RelativeLayout.LayoutParams
		params.rightMargin = setTopBarSize(10, false)
		closeButtonText.setTextSize(setTopBarSize(28, true).toFloat())
		topLayout.invalidate()
	}

	/**
	 * Goes through the dialog's dismiss listener, so the listener receives the current select.
	 */
	internal fun dismiss() {
		this.webViewDialog.dismiss()
	}
	
	fun isShowing(): Boolean {
		return this.showing
	}
	
	/**
	 * Posting to the main looper lets callers use this from any thread, but isShowing() stays
	 * false until the post has run.
	 */
	fun show() {
		LoggerImpl.i(AuthDataInterface.TAG, "[AuthLoginCenterSelectDialog] show")
        Handler(Looper.getMainLooper()).post { webViewDialog.show() }
	}
}

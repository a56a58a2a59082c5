package com.galvivo.module.interfaces.iapv4.market;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.galvivo.iapv4.OnWXPayListenerImpl;
import com.galvivo.module.HiveModule;

import java.util.List;

/**
 * Written in Java so that both {@code wechatAppId} and {@code getWechatAppId()} work from Kotlin.
 */
public interface MarketLebi extends HiveModule {

    @Override
    default String getHiveModuleName() {
        return MarketLebi.class.getName();
    }

    String getWechatAppId();

    void setWechatAppId(String wechatAppId);

    String getWechatPaymentKey();

    void setWechatPaymentKey(String wechatPaymentKey);

    boolean canUseWechatPay();

    /**
     * Starts a WeChat payment for a purchase request URI from the payment page.
     */
    void purchaseLebiOnWechat(Activity activity, Uri uri, OnWXPayListenerImpl listener);

    /**
     * URL prefixes the payment page must not load; may be null.
     */
    List<String> getLebiBlackListUrl();

    /**
     * Returns true when the URL was taken over for Alipay and the WebView must not load it. The IAP
     * web dialog, the only caller, passes true for the last argument.
     */
    boolean alipayInterceptorWithUrl(Activity activity, WebView webView, String url, boolean fromIapDialog);
}

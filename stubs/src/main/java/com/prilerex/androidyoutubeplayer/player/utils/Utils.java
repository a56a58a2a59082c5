// Stand-in for com.prilerex.androidyoutubeplayer.player.utils.Utils (the renamed YouTube player library): the network check.
package com.prilerex.androidyoutubeplayer.player.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Utils {

    private Utils() {
    }

    /** True when the device has a connected network. */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}

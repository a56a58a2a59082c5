/*
 * Turns each received broadcast into one of two callbacks on a single registered listener,
 * choosing available or unavailable from Utils.isOnline at the moment the broadcast arrives.
 */
package com.prilerex.androidyoutubeplayer.player.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listener to monitor network status changes.
 */
public class NetworkListener extends BroadcastReceiver {

    private NetworkStatusListener mNetworkStatusListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        // With no listener set, the broadcast is dropped; nothing is kept for a listener set
        // later.
        if (mNetworkStatusListener != null) {
            if (Utils.isOnline(context)) {
                mNetworkStatusListener.onNetworkAvailable();
            } else {
                mNetworkStatusListener.onNetworkUnavailable();
            }

        }

    }

    /**
     * Replaces any earlier listener; passing null stops dispatch.
     */
    public void setNetworkStatusListener(NetworkStatusListener mNetworkStatusListener) {
        this.mNetworkStatusListener = mNetworkStatusListener;
    }

    /**
     * Interface to dispatch network status.
     * @see {@link NetworkListener}
     */
    public interface NetworkStatusListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }
}

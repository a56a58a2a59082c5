package com.galvivo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Receives the lifecycle of an activity: HiveActivity hands the game's activity to every registered
 * one, HiveUiActivity hands its own to the one it hosts. Every callback does nothing until
 * overridden.
 *
 * Written in Java so that Kotlin callers may use both {@code isCalledFinish} and
 * {@code isCalledFinish()}, and override with {@code Array<String>} or {@code Array<out String>}.
 */
public abstract class OnActivityLifecycle {

    private boolean isRecreated = false;
    private boolean isCalledFinish = false;

    /** Set by HiveUiActivity.recreate(), so that the destroy of a recreation keeps this listener. */
    public boolean isRecreated() {
        return isRecreated;
    }

    public void setRecreated(boolean recreated) {
        isRecreated = recreated;
    }

    /** Set by HiveUiActivity.finish(), so that onDestroy can tell a finish from a system teardown. */
    public boolean isCalledFinish() {
        return isCalledFinish;
    }

    public void setCalledFinish(boolean calledFinish) {
        isCalledFinish = calledFinish;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onRestart(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState, PersistableBundle persistentState) {
    }

    public void onResume(Activity activity) {
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    public void onMultiWindowModeChanged(Activity activity, boolean isInMultiWindowMode, Configuration newConfig) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * @return true when the back press is consumed; false lets the host handle it as usual
     */
    public boolean onBackPressed() {
        return false;
    }
}

/*
 * Binds the adult confirmation dialog layout to typed fields. inflate builds the view tree from
 * R.layout.hive_authv4_adult_confirm_dialog and hands it to bind. bind looks up the three buttons,
 * the web view and its spinner by id, then stores them with the root. bind can also be called on
 * its own for a view tree inflated elsewhere. Either path ends in a NullPointerException when a
 * required child is missing.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvivo.core.webview.HiveWebView;
import com.galvivo.service.R;
import com.galvivo.ui.view.HiveAnimationButton;

/**
 * View binding for the adult confirmation dialog layout; every field is a required child view, so bind fails
 * rather than leaving any of them null.
 */
public final class HiveAuthv4AdultConfirmDialogBinding implements ViewBinding {
    @NonNull
    public final HiveAnimationButton hiveAdultConfirmCloseBtn;
    @NonNull
    public final HiveAnimationButton hiveAdultConfirmGobackBtn;
    @NonNull
    public final HiveAnimationButton hiveAdultConfirmGobackDeactiveBtn;
    @NonNull
    public final HiveWebView hiveAdultConfirmWebview;
    @NonNull
    public final ContentLoadingProgressBar hiveAdultConfirmWebviewSpinner;
    @NonNull
    private final LinearLayout rootView;

    /**
     * Private, so instances come only from bind, which has already checked every view for null.
     */
    private HiveAuthv4AdultConfirmDialogBinding(@NonNull LinearLayout rootView,
                                                @NonNull HiveAnimationButton hiveAdultConfirmCloseBtn, @NonNull HiveAnimationButton hiveAdultConfirmGobackBtn, @NonNull HiveAnimationButton hiveAdultConfirmGobackDeactiveBtn, @NonNull HiveWebView hiveAdultConfirmWebview, @NonNull ContentLoadingProgressBar hiveAdultConfirmWebviewSpinner) {
        this.rootView = rootView;
        this.hiveAdultConfirmCloseBtn = hiveAdultConfirmCloseBtn;
        this.hiveAdultConfirmGobackBtn = hiveAdultConfirmGobackBtn;
        this.hiveAdultConfirmGobackDeactiveBtn = hiveAdultConfirmGobackDeactiveBtn;
        this.hiveAdultConfirmWebview = hiveAdultConfirmWebview;
        this.hiveAdultConfirmWebviewSpinner = hiveAdultConfirmWebviewSpinner;
    }

    @NonNull
    public static HiveAuthv4AdultConfirmDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HiveAuthv4AdultConfirmDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, so it returns the layout's own root rather
        // than the parent, while a non-null parent still supplies the layout params. When
        // attachToParent is set, the root is added here before binding, which needs parent to be
        // non-null.
        View root = inflater.inflate(R.layout.hive_authv4_adult_confirm_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HiveAuthv4AdultConfirmDialogBinding bind(@NonNull View rootView) {
        // The last id tried names the missing view in the failure message.
        int id;
        // Each failed lookup breaks out of this block to the throw below, with id still holding
        // the id just tried. Reaching the return means all five views were found.
        missingId:
        {
            id = R.id.hive_adult_confirm_close_btn;
            // The cast throws ClassCastException if the view with this id is of another type; the
            // same holds for each lookup below.
            HiveAnimationButton hiveAdultConfirmCloseBtn = (HiveAnimationButton) ViewBindings.findChildViewById(rootView, id);
            if (hiveAdultConfirmCloseBtn == null) {
                break missingId;
            }
            id = R.id.hive_adult_confirm_goback_btn;
            HiveAnimationButton hiveAdultConfirmGobackBtn = (HiveAnimationButton) ViewBindings.findChildViewById(rootView, id);
            if (hiveAdultConfirmGobackBtn == null) {
                break missingId;
            }
            id = R.id.hive_adult_confirm_goback_deactive_btn;
            HiveAnimationButton hiveAdultConfirmGobackDeactiveBtn = (HiveAnimationButton) ViewBindings.findChildViewById(rootView, id);
            if (hiveAdultConfirmGobackDeactiveBtn == null) {
                break missingId;
            }
            id = R.id.hive_adult_confirm_webview;
            HiveWebView hiveAdultConfirmWebview = (HiveWebView) ViewBindings.findChildViewById(rootView, id);
            if (hiveAdultConfirmWebview == null) {
                break missingId;
            }
            id = R.id.hive_adult_confirm_webview_spinner;
            ContentLoadingProgressBar hiveAdultConfirmWebviewSpinner = (ContentLoadingProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (hiveAdultConfirmWebviewSpinner == null) {
                break missingId;
            }
            // The root cast requires the layout's top element to be a LinearLayout.
            return new HiveAuthv4AdultConfirmDialogBinding((LinearLayout) rootView,
                    hiveAdultConfirmCloseBtn, hiveAdultConfirmGobackBtn, hiveAdultConfirmGobackDeactiveBtn, hiveAdultConfirmWebview, hiveAdultConfirmWebviewSpinner);
        }
        // Example: with the go-back button absent, id is R.id.hive_adult_confirm_goback_btn here,
        // and the message ends with its resource name, of the form
        // package:id/hive_adult_confirm_goback_btn.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}

/*
 * Binds the identity-verification dialog layout to typed fields for its three animated buttons,
 * its web view and its loading spinner. Callers use one of the inflate methods, or call bind on a
 * view they already have. Either way, bind looks up every child view before any instance exists.
 * If any view is missing it fails with an exception that names that view. getRoot then returns the
 * layout's root view.
 */
package com.galvivo.authv4.identityverification.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvivo.authv4.identityverification.R;
import com.galvivo.core.webview.HiveWebView;
import com.galvivo.ui.view.HiveAnimationButton;

public final class HiveAuthv4IdentityVerificationDialogBinding implements ViewBinding {
    @NonNull
    public final HiveAnimationButton hiveIdentityVerificationCloseBtn;
    @NonNull
    public final HiveAnimationButton hiveIdentityVerificationGobackBtn;
    @NonNull
    public final HiveAnimationButton hiveIdentityVerificationGobackDeactiveBtn;
    @NonNull
    public final HiveWebView hiveIdentityVerificationWebview;
    @NonNull
    public final ContentLoadingProgressBar hiveIdentityVerificationWebviewSpinner;
    /**
     * The inflated layout root, kept private and handed back by getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    private HiveAuthv4IdentityVerificationDialogBinding(@NonNull ConstraintLayout rootView,
                                                        @NonNull HiveAnimationButton hiveIdentityVerificationCloseBtn, @NonNull HiveAnimationButton hiveIdentityVerificationGobackBtn, @NonNull HiveAnimationButton hiveIdentityVerificationGobackDeactiveBtn, @NonNull HiveWebView hiveIdentityVerificationWebview, @NonNull ContentLoadingProgressBar hiveIdentityVerificationWebviewSpinner) {
        this.rootView = rootView;
        this.hiveIdentityVerificationCloseBtn = hiveIdentityVerificationCloseBtn;
        this.hiveIdentityVerificationGobackBtn = hiveIdentityVerificationGobackBtn;
        this.hiveIdentityVerificationGobackDeactiveBtn = hiveIdentityVerificationGobackDeactiveBtn;
        this.hiveIdentityVerificationWebview = hiveIdentityVerificationWebview;
        this.hiveIdentityVerificationWebviewSpinner = hiveIdentityVerificationWebviewSpinner;
    }

    @NonNull
    public static HiveAuthv4IdentityVerificationDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the root is returned unattached and no parent-derived
        // layout params are applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HiveAuthv4IdentityVerificationDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false and adds the view by hand afterwards, so the
        // root passed to bind is the layout's own root rather than the parent; a null parent with
        // attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.hive_authv4_identity_verification_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HiveAuthv4IdentityVerificationDialogBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets every failed lookup jump straight to the error path with id still
        // holding the ID that was not found.
        missingId:
        {
            // Lookups run in a fixed order: close, go-back, deactivated go-back, web view, then
            // spinner. For example, if only the web view is absent, the three buttons are found,
            // the block exits, and id is left at hive_identity_verification_webview.
            id = R.id.hive_identity_verification_close_btn;
            HiveAnimationButton hiveIdentityVerificationCloseBtn = (HiveAnimationButton) ViewBindings.findChildViewById(rootView, id);
            if (hiveIdentityVerificationCloseBtn == null) {
                break missingId;
            }
            id = R.id.hive_identity_verification_goback_btn;
            HiveAnimationButton hiveIdentityVerificationGobackBtn = (HiveAnimationButton) ViewBindings.findChildViewById(rootView, id);
            if (hiveIdentityVerificationGobackBtn == null) {
                break missingId;
            }
            id = R.id.hive_identity_verification_goback_deactive_btn;
            HiveAnimationButton hiveIdentityVerificationGobackDeactiveBtn = (HiveAnimationButton) ViewBindings.findChildViewById(rootView, id);
            if (hiveIdentityVerificationGobackDeactiveBtn == null) {
                break missingId;
            }
            id = R.id.hive_identity_verification_webview;
            HiveWebView hiveIdentityVerificationWebview = (HiveWebView) ViewBindings.findChildViewById(rootView, id);
            if (hiveIdentityVerificationWebview == null) {
                break missingId;
            }
            id = R.id.hive_identity_verification_webview_spinner;
            ContentLoadingProgressBar hiveIdentityVerificationWebviewSpinner = (ContentLoadingProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (hiveIdentityVerificationWebviewSpinner == null) {
                break missingId;
            }

            // The cast assumes the layout root is a ConstraintLayout; a root of any other type
            // throws ClassCastException here.
            return new HiveAuthv4IdentityVerificationDialogBinding((ConstraintLayout) rootView,
                    hiveIdentityVerificationCloseBtn, hiveIdentityVerificationGobackBtn, hiveIdentityVerificationGobackDeactiveBtn, hiveIdentityVerificationWebview, hiveIdentityVerificationWebviewSpinner);
        }
        // getResourceName turns the numeric ID into its package:type/name form, so the exception
        // message reads as a view name rather than a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}

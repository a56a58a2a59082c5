/*
 * Gives typed access to the six views of the consent-mode screen under its LinearLayout root.
 * Callers either inflate the layout, optionally adding it to a parent, or pass an already inflated
 * root to bind. Both paths end in bind, which looks up each view id in turn and only then runs the
 * private constructor. The instance does not change after construction, and getRoot returns the
 * same root that bind received.
 */
package com.galvivo.analytics.consentmode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galvivo.ui.view.HiveAnimationButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvivo.analytics.consentmode.R;

/**
 * View binding for the consent-mode screen (layout hive_consent_mode); every field is a required
 * view, so bind fails rather than leaving any of them null.
 */
public final class HiveConsentModeBinding implements ViewBinding {
    @NonNull
    public final TextView hiveConsentModeTitle;
    @NonNull
    public final RecyclerView hiveConsentModeRecyclerView;
    @NonNull
    public final TextView hiveConsentModeSubButton;
    @NonNull
    public final TextView hiveConsentModeMainButton;
    @NonNull
    public final TextView hiveConsentModePrivacyPolicy;
    @NonNull
    public final HiveAnimationButton hiveConsentModeButtonClose;
    /**
     * The view given to bind, kept as the LinearLayout it was cast to.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Private, so an instance exists only after bind has found every view.
     */
    private HiveConsentModeBinding(@NonNull LinearLayout rootView, @NonNull TextView hiveConsentModeTitle, @NonNull RecyclerView hiveConsentModeRecyclerView, @NonNull TextView hiveConsentModeSubButton, @NonNull TextView hiveConsentModeMainButton, @NonNull TextView hiveConsentModePrivacyPolicy, @NonNull HiveAnimationButton hiveConsentModeButtonClose) {
        this.rootView = rootView;
        this.hiveConsentModeTitle = hiveConsentModeTitle;
        this.hiveConsentModeRecyclerView = hiveConsentModeRecyclerView;
        this.hiveConsentModeSubButton = hiveConsentModeSubButton;
        this.hiveConsentModeMainButton = hiveConsentModeMainButton;
        this.hiveConsentModePrivacyPolicy = hiveConsentModePrivacyPolicy;
        this.hiveConsentModeButtonClose = hiveConsentModeButtonClose;
    }

    @NonNull
    public static HiveConsentModeBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the inflater has no layout params to apply to the root, and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HiveConsentModeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false even when attaching, because the inflater would otherwise return
        // the parent instead of the layout root that bind needs. The parent still supplies layout
        // params, and the explicit addView does the attaching.
        View root = inflater.inflate(R.layout.hive_consent_mode, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first required view the layout lacks.
     */
    @NonNull
    public static HiveConsentModeBinding bind(@NonNull View rootView) {
        // Holds the id looked up last, so after a break out of the block it names the view that
        // was not found.
        int id;
        // A failed lookup breaks out of this block, and a complete set of views returns from
        // inside it. Falling out of the block therefore always means the throw below.
        missingId:
        {
            id = R.id.hive_consent_mode_title;
            TextView hiveConsentModeTitle = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeTitle == null) {
                break missingId;
            }
            id = R.id.hive_consent_mode_recycler_view;
            RecyclerView hiveConsentModeRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeRecyclerView == null) {
                break missingId;
            }
            id = R.id.hive_consent_mode_sub_button;
            TextView hiveConsentModeSubButton = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeSubButton == null) {
                break missingId;
            }
            id = R.id.hive_consent_mode_main_button;
            TextView hiveConsentModeMainButton = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeMainButton == null) {
                break missingId;
            }
            id = R.id.hive_consent_mode_privacy_policy;
            TextView hiveConsentModePrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModePrivacyPolicy == null) {
                break missingId;
            }
            id = R.id.hive_consent_mode_button_close;
            HiveAnimationButton hiveConsentModeButtonClose = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeButtonClose == null) {
                break missingId;
            }
            // The cast throws ClassCastException when the root is not a LinearLayout. It is
            // reached only after all six lookups succeeded.
            return new HiveConsentModeBinding((LinearLayout) rootView, hiveConsentModeTitle, hiveConsentModeRecyclerView, hiveConsentModeSubButton, hiveConsentModeMainButton, hiveConsentModePrivacyPolicy, hiveConsentModeButtonClose);
        }
        // getResourceName gives the full package:type/entry name, so a missing recycler view
        // yields a message ending in id/hive_consent_mode_recycler_view. The local variable reuses
        // the label's name, which Java allows because labels and variables are separate
        // namespaces.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}

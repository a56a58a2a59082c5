/*
 * Gives typed access to the views of the consent form layout. These are a divider, then views
 * named for data usage and for personalization, each a title TextView, a check AppCompatImageView
 * and an ImageView, plus a LinearLayout for personalization. inflate and bind both end in bind,
 * which casts the root, looks up the eight child ids in a fixed order and builds the binding. A
 * missing id ends in an exception that names it. The root is exposed twice, as
 * hiveConsentModeFormRoot and through getRoot.
 */
package com.galvivo.analytics.consentmode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvivo.analytics.consentmode.R;

/**
 * View binding for one form row of the consent-mode screen (layout hive_consent_mode_form); the
 * root is the form itself (id hive_consent_mode_form_root).
 */
public final class HiveConsentModeFormBinding implements ViewBinding {
    /**
     * The same object as rootView, since bind passes the cast root in both places, so either
     * reference may be used.
     */
    @NonNull
    public final LinearLayout hiveConsentModeFormRoot;
    @NonNull
    public final View hiveConsentModeFormDivider;
    @NonNull
    public final TextView hiveConsentModeFormDataUsageTitle;
    @NonNull
    public final AppCompatImageView hiveConsentModeFormDataUsageBtnCheck;
    @NonNull
    public final ImageView hiveConsentModeFormDataUsageBtnMeatball;
    @NonNull
    public final LinearLayout hiveConsentModeFormPersonalizationLayout;
    @NonNull
    public final TextView hiveConsentModeFormPersonalizationTitle;
    @NonNull
    public final AppCompatImageView hiveConsentModeFormPersonalizationBtnCheck;
    @NonNull
    public final ImageView hiveConsentModeFormPersonalizationBtnMeatball;
    @NonNull
    private final LinearLayout rootView;

    /**
     * Takes the root twice because bind hands the same LinearLayout in as rootView and as
     * hiveConsentModeFormRoot.
     */
    private HiveConsentModeFormBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout hiveConsentModeFormRoot, @NonNull View hiveConsentModeFormDivider, @NonNull TextView hiveConsentModeFormDataUsageTitle, @NonNull AppCompatImageView hiveConsentModeFormDataUsageBtnCheck, @NonNull ImageView hiveConsentModeFormDataUsageBtnMeatball, @NonNull LinearLayout hiveConsentModeFormPersonalizationLayout, @NonNull TextView hiveConsentModeFormPersonalizationTitle, @NonNull AppCompatImageView hiveConsentModeFormPersonalizationBtnCheck, @NonNull ImageView hiveConsentModeFormPersonalizationBtnMeatball) {
        this.rootView = rootView;
        this.hiveConsentModeFormRoot = hiveConsentModeFormRoot;
        this.hiveConsentModeFormDivider = hiveConsentModeFormDivider;
        this.hiveConsentModeFormDataUsageTitle = hiveConsentModeFormDataUsageTitle;
        this.hiveConsentModeFormDataUsageBtnCheck = hiveConsentModeFormDataUsageBtnCheck;
        this.hiveConsentModeFormDataUsageBtnMeatball = hiveConsentModeFormDataUsageBtnMeatball;
        this.hiveConsentModeFormPersonalizationLayout = hiveConsentModeFormPersonalizationLayout;
        this.hiveConsentModeFormPersonalizationTitle = hiveConsentModeFormPersonalizationTitle;
        this.hiveConsentModeFormPersonalizationBtnCheck = hiveConsentModeFormPersonalizationBtnCheck;
        this.hiveConsentModeFormPersonalizationBtnMeatball = hiveConsentModeFormPersonalizationBtnMeatball;
    }

    @NonNull
    public static HiveConsentModeFormBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means no layout params from a parent and nothing attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HiveConsentModeFormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes the inflater return the form's own root rather
        // than the parent, which bind requires. The parent only supplies layout params here, and
        // addView attaches the root afterwards.
        View root = inflater.inflate(R.layout.hive_consent_mode_form, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first required view the layout lacks.
     */
    @NonNull
    public static HiveConsentModeFormBinding bind(@NonNull View rootView) {
        // Keeps the id of the lookup in progress, so the code after the block can name the view
        // that failed.
        int id;
        missingId:
        {
            // The cast comes before any lookup, so a root that is not a LinearLayout throws
            // ClassCastException before any missing child is reported. The root needs no lookup
            // because it is the form itself.
            LinearLayout hiveConsentModeFormRoot = (LinearLayout) rootView;
            // Lookups stop at the first miss, so with both the divider and the data usage title
            // absent only the divider is reported.
            id = R.id.hive_consent_mode_form_divider;
            View hiveConsentModeFormDivider = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeFormDivider == null) {
                break missingId;
            }
            id = R.id.hive_consent_mode_form_data_usage_title;
            TextView hiveConsentModeFormDataUsageTitle = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeFormDataUsageTitle == null) {
                break missingId;
            }
            id = R.id.hive_consent_mode_form_data_usage_btn_check;
            AppCompatImageView hiveConsentModeFormDataUsageBtnCheck = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeFormDataUsageBtnCheck == null) {
                break missingId;
            }
            id = R.id.hive_consent_mode_form_data_usage_btn_meatball;
            ImageView hiveConsentModeFormDataUsageBtnMeatball = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeFormDataUsageBtnMeatball == null) {
                break missingId;
            }
            // The personalization LinearLayout is required just like the leaf views. If it is
            // absent, the break happens here and the three personalization lookups below never
            // run.
            id = R.id.hive_consent_mode_form_personalization_layout;
            LinearLayout hiveConsentModeFormPersonalizationLayout = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeFormPersonalizationLayout == null) {
                break missingId;
            }
            id = R.id.hive_consent_mode_form_personalization_title;
            TextView hiveConsentModeFormPersonalizationTitle = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeFormPersonalizationTitle == null) {
                break missingId;
            }
            id = R.id.hive_consent_mode_form_personalization_btn_check;
            AppCompatImageView hiveConsentModeFormPersonalizationBtnCheck = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeFormPersonalizationBtnCheck == null) {
                break missingId;
            }
            id = R.id.hive_consent_mode_form_personalization_btn_meatball;
            ImageView hiveConsentModeFormPersonalizationBtnMeatball = ViewBindings.findChildViewById(rootView, id);
            if (hiveConsentModeFormPersonalizationBtnMeatball == null) {
                break missingId;
            }
            // rootView is cast again here; it is the very object already held in
            // hiveConsentModeFormRoot.
            return new HiveConsentModeFormBinding((LinearLayout) rootView, hiveConsentModeFormRoot, hiveConsentModeFormDivider, hiveConsentModeFormDataUsageTitle, hiveConsentModeFormDataUsageBtnCheck, hiveConsentModeFormDataUsageBtnMeatball, hiveConsentModeFormPersonalizationLayout, hiveConsentModeFormPersonalizationTitle, hiveConsentModeFormPersonalizationBtnCheck, hiveConsentModeFormPersonalizationBtnMeatball);
        }
        // Example: without the divider, id still holds R.id.hive_consent_mode_form_divider, and
        // the message ends in id/hive_consent_mode_form_divider after the package.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        // Returns the same LinearLayout as hiveConsentModeFormRoot.
        return rootView;
    }
}

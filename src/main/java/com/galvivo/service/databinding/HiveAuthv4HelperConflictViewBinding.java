/*
 * Binds the account-conflict layout to its title and two button text views. inflate builds the
 * tree and passes it to bind, which checks each of the three ids in turn and keeps the views with
 * the ConstraintLayout root. bind can also be used on a tree inflated elsewhere.
 */
package com.galvivo.service.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvivo.service.R;

/**
 * View binding for the account-conflict view (layout hive_authv4_helper_conflict_view); every field
 * is a required view, so bind fails rather than leaving any of them null.
 */
public final class HiveAuthv4HelperConflictViewBinding implements ViewBinding {
    @NonNull
    public final TextView hiveHelperConflictDialogTitle;
    @NonNull
    public final TextView hiveHelperConflictDialogMainButton;
    @NonNull
    public final TextView hiveHelperConflictDialogSubButton;
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Reached only from bind, after all three lookups returned non-null views.
     */
    private HiveAuthv4HelperConflictViewBinding(@NonNull ConstraintLayout rootView, @NonNull TextView hiveHelperConflictDialogTitle, @NonNull TextView hiveHelperConflictDialogMainButton, @NonNull TextView hiveHelperConflictDialogSubButton) {
        this.rootView = rootView;
        this.hiveHelperConflictDialogTitle = hiveHelperConflictDialogTitle;
        this.hiveHelperConflictDialogMainButton = hiveHelperConflictDialogMainButton;
        this.hiveHelperConflictDialogSubButton = hiveHelperConflictDialogSubButton;
    }

    @NonNull
    public static HiveAuthv4HelperConflictViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument form, with no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HiveAuthv4HelperConflictViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the returned view the layout root, which bind needs. Attaching, when
        // asked, is done by hand after inflation and needs parent to be non-null.
        View root = inflater.inflate(R.layout.hive_authv4_helper_conflict_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first required view the layout lacks.
     */
    @NonNull
    public static HiveAuthv4HelperConflictViewBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in the order title, main button, sub button. The first null breaks out with
        // id left at that view's id, so a layout lacking both buttons reports only the main
        // button.
        missingId:
        {
            id = R.id.hive_helper_conflict_dialog_title;
            // The target type is inferred from the declared variable, so a view of another type
            // fails with ClassCastException.
            TextView hiveHelperConflictDialogTitle = ViewBindings.findChildViewById(rootView, id);
            if (hiveHelperConflictDialogTitle == null) {
                break missingId;
            }
            id = R.id.hive_helper_conflict_dialog_main_button;
            TextView hiveHelperConflictDialogMainButton = ViewBindings.findChildViewById(rootView, id);
            if (hiveHelperConflictDialogMainButton == null) {
                break missingId;
            }
            id = R.id.hive_helper_conflict_dialog_sub_button;
            TextView hiveHelperConflictDialogSubButton = ViewBindings.findChildViewById(rootView, id);
            if (hiveHelperConflictDialogSubButton == null) {
                break missingId;
            }
            // Casting the root requires the layout's top element to be a ConstraintLayout.
            return new HiveAuthv4HelperConflictViewBinding((ConstraintLayout) rootView, hiveHelperConflictDialogTitle, hiveHelperConflictDialogMainButton, hiveHelperConflictDialogSubButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}

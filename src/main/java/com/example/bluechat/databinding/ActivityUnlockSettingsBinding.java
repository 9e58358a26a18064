/*
 * Wraps the activity_unlock_settings layout in a typed holder for seven children under a
 * LinearLayout root: two ImageViews, three LinearLayouts, a MaterialToolbar and a TextView.
 * inflate builds the tree and passes it to bind. bind checks each child by ID and constructs the
 * binding only after all seven are found. Once built, the binding holds only final references.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binds activity_unlock_settings with a LinearLayout root; ivGestureCheck, ivPasswordCheck, layoutCurrentStatus, layoutGesture, layoutPassword, toolbar, tvCurrentMethod must all be present.
 */
public final class ActivityUnlockSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivGestureCheck;

  @NonNull
  public final ImageView ivPasswordCheck;

  /**
   * The three LinearLayout fields are children of the root, not the root itself; findChildViewById
   * skips the root, so a root carrying one of these IDs would not satisfy the lookup.
   */
  @NonNull
  public final LinearLayout layoutCurrentStatus;

  @NonNull
  public final LinearLayout layoutGesture;

  @NonNull
  public final LinearLayout layoutPassword;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCurrentMethod;

  /**
   * Only bind calls this, passing the seven views in field order after each was checked for null.
   */
  private ActivityUnlockSettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivGestureCheck, @NonNull ImageView ivPasswordCheck, @NonNull LinearLayout layoutCurrentStatus, @NonNull LinearLayout layoutGesture, @NonNull LinearLayout layoutPassword, @NonNull MaterialToolbar toolbar, @NonNull TextView tvCurrentMethod) {
    this.rootView = rootView;
    this.ivGestureCheck = ivGestureCheck;
    this.ivPasswordCheck = ivPasswordCheck;
    this.layoutCurrentStatus = layoutCurrentStatus;
    this.layoutGesture = layoutGesture;
    this.layoutPassword = layoutPassword;
    this.toolbar = toolbar;
    this.tvCurrentMethod = tvCurrentMethod;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout that was passed into bind, the same instance on each call.
    return rootView;
  }

  @NonNull
  public static ActivityUnlockSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent leaves the root unattached and without layout params derived from
    // its layout_ attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUnlockSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_unlock_settings, parent, false);
    if (attachToParent) {
      // This runs before bind, so a missing view still leaves the root added to parent;
      // attachToParent true with a null parent throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUnlockSettingsBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    missingId: {
      // Checked in field-name order from ivGestureCheck to tvCurrentMethod; if only
      // tvCurrentMethod is missing, six lookups succeed before the break.
      id = R.id.ivGestureCheck;
      ImageView ivGestureCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivGestureCheck == null) {
        break missingId;
      }

      id = R.id.ivPasswordCheck;
      ImageView ivPasswordCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivPasswordCheck == null) {
        break missingId;
      }

      id = R.id.layoutCurrentStatus;
      LinearLayout layoutCurrentStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutCurrentStatus == null) {
        break missingId;
      }

      id = R.id.layoutGesture;
      LinearLayout layoutGesture = ViewBindings.findChildViewById(rootView, id);
      if (layoutGesture == null) {
        break missingId;
      }

      id = R.id.layoutPassword;
      LinearLayout layoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutPassword == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCurrentMethod;
      TextView tvCurrentMethod = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentMethod == null) {
        break missingId;
      }

      return new ActivityUnlockSettingsBinding((LinearLayout) rootView, ivGestureCheck, ivPasswordCheck, layoutCurrentStatus, layoutGesture, layoutPassword, toolbar, tvCurrentMethod);
    }
    // getResourceName returns package:type/entry, so a missing toolbar gives a message ending in
    // id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the activity_gesture_setup layout, whose root is a LinearLayout, in a typed holder for
 * four child views, including a PatternView. Inflating passes the new root to bind, which checks
 * each child in turn and either builds the binding or throws. The result only holds final view
 * references.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.button.MaterialButton;
import me.zhanghai.android.patternlock.PatternView;

/**
 * Binds activity_gesture_setup with a LinearLayout root; btnReset, patternView, tvError, tvHint must all be present.
 */
public final class ActivityGestureSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnReset;

  /**
   * Bound like any other view, so a view with this ID of another class fails with
   * ClassCastException at the assignment in bind.
   */
  @NonNull
  public final PatternView patternView;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvHint;

  private ActivityGestureSetupBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnReset, @NonNull PatternView patternView, @NonNull TextView tvError, @NonNull TextView tvHint) {
    this.rootView = rootView;
    this.btnReset = btnReset;
    this.patternView = patternView;
    this.tvError = tvError;
    this.tvHint = tvHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGestureSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflater cannot build layout params for the root, so the layout_
    // attributes on its XML element are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGestureSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_gesture_setup, parent, false);
    // Adding happens before bind, so if bind throws, the root stays attached to parent; a true
    // flag with a null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGestureSetupBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    missingId: {
      // Lookups run in field-name order: btnReset, patternView, tvError, tvHint. If both tvError
      // and tvHint are missing, only tvError is reported.
      id = R.id.btnReset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.patternView;
      PatternView patternView = ViewBindings.findChildViewById(rootView, id);
      if (patternView == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      return new ActivityGestureSetupBinding((LinearLayout) rootView, btnReset, patternView, tvError, tvHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

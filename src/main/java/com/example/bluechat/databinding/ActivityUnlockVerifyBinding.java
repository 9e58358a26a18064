/*
 * Wraps the activity_unlock_verify layout in a typed holder for nine children under a LinearLayout
 * root, among them a PatternView, a TextInputLayout, a TextInputEditText, a FrameLayout and a
 * LinearLayout. inflate builds the tree and passes the root to bind. bind resolves every child by
 * ID and returns the binding only when all nine are present, so no field is ever null.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import me.zhanghai.android.patternlock.PatternView;

/**
 * Binds activity_unlock_verify with a LinearLayout root; btnUnlock, etPassword, layoutGesture, layoutPassword, patternView, tilPassword, tvError, tvForgotPassword, tvUnlockHint must all be present.
 */
public final class ActivityUnlockVerifyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnUnlock;

  @NonNull
  public final TextInputEditText etPassword;

  /**
   * layoutGesture is a FrameLayout while layoutPassword is a LinearLayout; if the layout XML
   * declares either ID on another class, bind fails with ClassCastException.
   */
  @NonNull
  public final FrameLayout layoutGesture;

  @NonNull
  public final LinearLayout layoutPassword;

  /**
   * Bound like any other view, so the layout must declare PatternView or a subclass for this ID.
   */
  @NonNull
  public final PatternView patternView;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvForgotPassword;

  @NonNull
  public final TextView tvUnlockHint;

  /**
   * Private, with ten parameters: the root followed by the nine children in alphabetical order,
   * supplied only by bind.
   */
  private ActivityUnlockVerifyBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnUnlock, @NonNull TextInputEditText etPassword, @NonNull FrameLayout layoutGesture, @NonNull LinearLayout layoutPassword, @NonNull PatternView patternView, @NonNull TextInputLayout tilPassword, @NonNull TextView tvError, @NonNull TextView tvForgotPassword, @NonNull TextView tvUnlockHint) {
    this.rootView = rootView;
    this.btnUnlock = btnUnlock;
    this.etPassword = etPassword;
    this.layoutGesture = layoutGesture;
    this.layoutPassword = layoutPassword;
    this.patternView = patternView;
    this.tilPassword = tilPassword;
    this.tvError = tvError;
    this.tvForgotPassword = tvForgotPassword;
    this.tvUnlockHint = tvUnlockHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUnlockVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root comes back detached and its XML layout_
    // attributes are not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUnlockVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false regardless of the flag, so the returned view is the layout root;
    // attachment, if asked for, is done by addView next.
    View root = inflater.inflate(R.layout.activity_unlock_verify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUnlockVerifyBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    missingId: {
      // id is overwritten before each of the nine lookups, so after a break it names the failing
      // view. For example, if tilPassword is missing, five earlier lookups succeed and tilPassword
      // is reported.
      id = R.id.btnUnlock;
      MaterialButton btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.layoutGesture;
      FrameLayout layoutGesture = ViewBindings.findChildViewById(rootView, id);
      if (layoutGesture == null) {
        break missingId;
      }

      id = R.id.layoutPassword;
      LinearLayout layoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutPassword == null) {
        break missingId;
      }

      id = R.id.patternView;
      PatternView patternView = ViewBindings.findChildViewById(rootView, id);
      if (patternView == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvForgotPassword;
      TextView tvForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvForgotPassword == null) {
        break missingId;
      }

      id = R.id.tvUnlockHint;
      TextView tvUnlockHint = ViewBindings.findChildViewById(rootView, id);
      if (tvUnlockHint == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed; a root that is not a LinearLayout then throws
      // ClassCastException here.
      return new ActivityUnlockVerifyBinding((LinearLayout) rootView, btnUnlock, etPassword, layoutGesture, layoutPassword, patternView, tilPassword, tvError, tvForgotPassword, tvUnlockHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The thrown type is NullPointerException, so callers that catch only other exception types
    // will not intercept a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

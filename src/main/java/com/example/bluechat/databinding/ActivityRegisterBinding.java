/*
 * Wraps the activity_register layout in a typed holder whose root is a ScrollView rather than a
 * LinearLayout. It exposes two MaterialButtons, five TextInputEditTexts and one TextInputLayout.
 * inflate creates the tree and hands the root to bind. bind resolves all eight children by ID
 * before building the binding; any absent child aborts with NullPointerException and no binding is
 * returned.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binds activity_register with a ScrollView root; btnLogin, btnRegister, etConfirmPassword, etInviteCode, etNickname, etPassword, etUsername, tilNickname must all be present.
 */
public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * Typed ScrollView because bind casts the root to that class; getRoot() returns it with the same
   * type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final TextInputEditText etConfirmPassword;

  @NonNull
  public final TextInputEditText etInviteCode;

  @NonNull
  public final TextInputEditText etNickname;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etUsername;

  @NonNull
  public final TextInputLayout tilNickname;

  /**
   * Private, taking the root and the eight children in field order; bind supplies each only after
   * confirming it is non-null.
   */
  private ActivityRegisterBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin, @NonNull MaterialButton btnRegister, @NonNull TextInputEditText etConfirmPassword, @NonNull TextInputEditText etInviteCode, @NonNull TextInputEditText etNickname, @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etUsername, @NonNull TextInputLayout tilNickname) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnRegister = btnRegister;
    this.etConfirmPassword = etConfirmPassword;
    this.etInviteCode = etInviteCode;
    this.etNickname = etNickname;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.tilNickname = tilNickname;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the ScrollView root's layout_ attributes are not turned into layout
    // params, and the root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the ScrollView itself is returned; a given parent only
    // lends layout params until the optional addView.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // ScrollView holds one direct child, and findChildViewById searches the root's children and
    // their subtrees, so all eight IDs must live inside that child.
    missingId: {
      // Order is alphabetical by field. With etInviteCode and tilNickname both missing, the block
      // stops at etInviteCode and names it.
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.etConfirmPassword;
      TextInputEditText etConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPassword == null) {
        break missingId;
      }

      id = R.id.etInviteCode;
      TextInputEditText etInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (etInviteCode == null) {
        break missingId;
      }

      id = R.id.etNickname;
      TextInputEditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etUsername;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.tilNickname;
      TextInputLayout tilNickname = ViewBindings.findChildViewById(rootView, id);
      if (tilNickname == null) {
        break missingId;
      }

      // The ScrollView cast runs last, after eight successful lookups, so a root of another class
      // throws ClassCastException.
      return new ActivityRegisterBinding((ScrollView) rootView, btnLogin, btnRegister, etConfirmPassword, etInviteCode, etNickname, etPassword, etUsername, tilNickname);
    }
    // For a missing etUsername, the message reads Missing required view with ID: followed by the
    // package:id/etUsername name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the activity_post_moment layout in a typed holder for six children under a LinearLayout
 * root: two TextViews, a MaterialButton, a RecyclerView, an EditText and a MaterialToolbar. Either
 * inflate path ends in bind. bind resolves every child by ID in turn and builds the binding only
 * if none is missing; otherwise it throws NullPointerException.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

/**
 * Binds activity_post_moment with a LinearLayout root; addMediaButton, imageCountTextView, postButton, selectedImagesRecyclerView, textInput, toolbar must all be present.
 */
public final class ActivityPostMomentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as TextView, so any TextView subclass with this ID binds here; a view of an unrelated
   * class fails with ClassCastException in bind.
   */
  @NonNull
  public final TextView addMediaButton;

  @NonNull
  public final TextView imageCountTextView;

  /**
   * The layout must declare this ID on MaterialButton or a subclass for the assignment in bind to
   * succeed.
   */
  @NonNull
  public final MaterialButton postButton;

  @NonNull
  public final RecyclerView selectedImagesRecyclerView;

  @NonNull
  public final EditText textInput;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private; bind passes the non-null results of its six lookups in the same order as the fields.
   */
  private ActivityPostMomentBinding(@NonNull LinearLayout rootView, @NonNull TextView addMediaButton, @NonNull TextView imageCountTextView, @NonNull MaterialButton postButton, @NonNull RecyclerView selectedImagesRecyclerView, @NonNull EditText textInput, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.addMediaButton = addMediaButton;
    this.imageCountTextView = imageCountTextView;
    this.postButton = postButton;
    this.selectedImagesRecyclerView = selectedImagesRecyclerView;
    this.textInput = textInput;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPostMomentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflater returns the root unattached and cannot apply its layout_
    // attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPostMomentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_post_moment, parent, false);
    // Attaching happens before bind, so if a view is missing the root has already been added to
    // parent; a null parent with true throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPostMomentBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    missingId: {
      // Lookups follow field-name order, addMediaButton first and toolbar last. If
      // imageCountTextView and toolbar are both absent, only imageCountTextView is reported.
      id = R.id.addMediaButton;
      TextView addMediaButton = ViewBindings.findChildViewById(rootView, id);
      if (addMediaButton == null) {
        break missingId;
      }

      id = R.id.imageCountTextView;
      TextView imageCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (imageCountTextView == null) {
        break missingId;
      }

      id = R.id.postButton;
      MaterialButton postButton = ViewBindings.findChildViewById(rootView, id);
      if (postButton == null) {
        break missingId;
      }

      id = R.id.selectedImagesRecyclerView;
      RecyclerView selectedImagesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (selectedImagesRecyclerView == null) {
        break missingId;
      }

      id = R.id.textInput;
      EditText textInput = ViewBindings.findChildViewById(rootView, id);
      if (textInput == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast runs only after all six lookups succeed, so a root that is not a LinearLayout
      // surfaces as ClassCastException, not the missing-view message.
      return new ActivityPostMomentBinding((LinearLayout) rootView, addMediaButton, imageCountTextView, postButton, selectedImagesRecyclerView, textInput, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives the contact profile screen its views as one object, built from
 * R.layout.activity_contact_profile. The inflate methods create the tree and hand its root to
 * bind. bind looks up nine IDs in a fixed order and throws a NullPointerException naming the first
 * one it cannot find, so the private constructor runs only with every view present. getRoot hands
 * back the root that bind received.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

public final class ActivityContactProfileBinding implements ViewBinding {
  /**
   * Here the root is a CoordinatorLayout, so bind's cast and getRoot's return type both use that
   * class rather than ConstraintLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ShapeableImageView avatarImageView;

  @NonNull
  public final ImageView genderIconImageView;

  @NonNull
  public final TextView genderTextView;

  @NonNull
  public final TextView idTextView;

  @NonNull
  public final MaterialCardView momentsCard;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final TextView regionTextView;

  @NonNull
  public final TextView signatureTextView;

  /**
   * The same R.id.toolbar that resolves to a ConstraintLayout in the chat and add-contact layouts
   * must be a MaterialToolbar in this layout, or the typed lookup in bind fails.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so only bind creates instances, and it does so only after all nine views are found.
   */
  private ActivityContactProfileBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ShapeableImageView avatarImageView, @NonNull ImageView genderIconImageView,
      @NonNull TextView genderTextView, @NonNull TextView idTextView,
      @NonNull MaterialCardView momentsCard, @NonNull TextView nameTextView,
      @NonNull TextView regionTextView, @NonNull TextView signatureTextView,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.avatarImageView = avatarImageView;
    this.genderIconImageView = genderIconImageView;
    this.genderTextView = genderTextView;
    this.idTextView = idTextView;
    this.momentsCard = momentsCard;
    this.nameTextView = nameTextView;
    this.regionTextView = regionTextView;
    this.signatureTextView = signatureTextView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here. Attaching happens just below, and only
    // when asked, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_contact_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactProfileBinding bind(@NonNull View rootView) {
    // The first missing view ends the lookup; id then holds that view's ID.
    int id;
    // The labelled block lets each null lookup jump straight to the exception code after it. Full
    // success returns from inside.
    missingId: {
      id = R.id.avatarImageView;
      ShapeableImageView avatarImageView = ViewBindings.findChildViewById(rootView, id);
      if (avatarImageView == null) {
        break missingId;
      }

      id = R.id.genderIconImageView;
      ImageView genderIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (genderIconImageView == null) {
        break missingId;
      }

      id = R.id.genderTextView;
      TextView genderTextView = ViewBindings.findChildViewById(rootView, id);
      if (genderTextView == null) {
        break missingId;
      }

      id = R.id.idTextView;
      TextView idTextView = ViewBindings.findChildViewById(rootView, id);
      if (idTextView == null) {
        break missingId;
      }

      id = R.id.momentsCard;
      MaterialCardView momentsCard = ViewBindings.findChildViewById(rootView, id);
      if (momentsCard == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.regionTextView;
      TextView regionTextView = ViewBindings.findChildViewById(rootView, id);
      if (regionTextView == null) {
        break missingId;
      }

      id = R.id.signatureTextView;
      TextView signatureTextView = ViewBindings.findChildViewById(rootView, id);
      if (signatureTextView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed. The cast throws ClassCastException if the
      // inflated root is not a CoordinatorLayout.
      return new ActivityContactProfileBinding((CoordinatorLayout) rootView, avatarImageView,
          genderIconImageView, genderTextView, idTextView, momentsCard, nameTextView, regionTextView,
          signatureTextView, toolbar);
    }
    // For example, a missing nameTextView produces a message ending in <package>:id/nameTextView,
    // because getResourceName returns the full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

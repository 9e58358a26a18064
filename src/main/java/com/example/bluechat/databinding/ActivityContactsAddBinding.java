/*
 * Gives the add-contact menu screen its views as one object, built from
 * R.layout.activity_contacts_add. Both inflate methods create the tree and pass its root to bind.
 * bind checks sixteen IDs in a fixed order and builds the binding only when all are found; the
 * first missing one is reported in a NullPointerException. The four row layouts each come with a
 * matching icon and arrow image, and all are exposed as separate fields.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.card.MaterialCardView;

public final class ActivityContactsAddBinding implements ViewBinding {
  /**
   * The view bind was given, cast to ConstraintLayout. getRoot returns this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as the Material MaterialCardView, so the layout's view with this ID must be that class
   * or a subclass for bind to succeed.
   */
  @NonNull
  public final MaterialCardView cardMenu;

  @NonNull
  public final ImageView ivAddFriendArrow;

  @NonNull
  public final ImageView ivAddFriendIcon;

  @NonNull
  public final ImageView ivAddGroupArrow;

  @NonNull
  public final ImageView ivAddGroupIcon;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCreateGroupArrow;

  @NonNull
  public final ImageView ivCreateGroupIcon;

  @NonNull
  public final ImageView ivScanArrow;

  @NonNull
  public final ImageView ivScanIcon;

  /**
   * Each row is exposed as its own ConstraintLayout, separate from its icon and arrow fields, so
   * click handling can attach to the whole row rather than to a single image.
   */
  @NonNull
  public final ConstraintLayout rowAddFriend;

  @NonNull
  public final ConstraintLayout rowAddGroup;

  @NonNull
  public final ConstraintLayout rowCreateGroup;

  @NonNull
  public final ConstraintLayout rowScan;

  /**
   * This layout uses a ConstraintLayout for R.id.toolbar, while the contact profile layout binds
   * the same ID as a MaterialToolbar; each binding checks the type its own layout declares.
   */
  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so only bind creates instances, and it does so after all sixteen views are found.
   */
  private ActivityContactsAddBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView cardMenu, @NonNull ImageView ivAddFriendArrow,
      @NonNull ImageView ivAddFriendIcon, @NonNull ImageView ivAddGroupArrow,
      @NonNull ImageView ivAddGroupIcon, @NonNull ImageView ivBack,
      @NonNull ImageView ivCreateGroupArrow, @NonNull ImageView ivCreateGroupIcon,
      @NonNull ImageView ivScanArrow, @NonNull ImageView ivScanIcon,
      @NonNull ConstraintLayout rowAddFriend, @NonNull ConstraintLayout rowAddGroup,
      @NonNull ConstraintLayout rowCreateGroup, @NonNull ConstraintLayout rowScan,
      @NonNull ConstraintLayout toolbar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cardMenu = cardMenu;
    this.ivAddFriendArrow = ivAddFriendArrow;
    this.ivAddFriendIcon = ivAddFriendIcon;
    this.ivAddGroupArrow = ivAddGroupArrow;
    this.ivAddGroupIcon = ivAddGroupIcon;
    this.ivBack = ivBack;
    this.ivCreateGroupArrow = ivCreateGroupArrow;
    this.ivCreateGroupIcon = ivCreateGroupIcon;
    this.ivScanArrow = ivScanArrow;
    this.ivScanIcon = ivScanIcon;
    this.rowAddFriend = rowAddFriend;
    this.rowAddGroup = rowAddGroup;
    this.rowCreateGroup = rowCreateGroup;
    this.rowScan = rowScan;
    this.toolbar = toolbar;
    this.tvTitle = tvTitle;
  }

  /**
   * Narrows the return type to ConstraintLayout, so callers can use it without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactsAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityContactsAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from adding the root itself, so bind gets the inflated root rather
    // than the parent. The parent, when given, still supplies the layout params.
    View root = inflater.inflate(R.layout.activity_contacts_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactsAddBinding bind(@NonNull View rootView) {
    // The first missing view ends the lookup; id then holds that view's ID.
    int id;
    // A null lookup breaks to the exception code after this block. Success returns from inside, so
    // that code never runs when all views exist.
    missingId: {
      id = R.id.cardMenu;
      MaterialCardView cardMenu = ViewBindings.findChildViewById(rootView, id);
      if (cardMenu == null) {
        break missingId;
      }

      id = R.id.ivAddFriendArrow;
      ImageView ivAddFriendArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivAddFriendArrow == null) {
        break missingId;
      }

      id = R.id.ivAddFriendIcon;
      ImageView ivAddFriendIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAddFriendIcon == null) {
        break missingId;
      }

      id = R.id.ivAddGroupArrow;
      ImageView ivAddGroupArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivAddGroupArrow == null) {
        break missingId;
      }

      id = R.id.ivAddGroupIcon;
      ImageView ivAddGroupIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAddGroupIcon == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivCreateGroupArrow;
      ImageView ivCreateGroupArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivCreateGroupArrow == null) {
        break missingId;
      }

      id = R.id.ivCreateGroupIcon;
      ImageView ivCreateGroupIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCreateGroupIcon == null) {
        break missingId;
      }

      id = R.id.ivScanArrow;
      ImageView ivScanArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivScanArrow == null) {
        break missingId;
      }

      id = R.id.ivScanIcon;
      ImageView ivScanIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivScanIcon == null) {
        break missingId;
      }

      id = R.id.rowAddFriend;
      ConstraintLayout rowAddFriend = ViewBindings.findChildViewById(rootView, id);
      if (rowAddFriend == null) {
        break missingId;
      }

      id = R.id.rowAddGroup;
      ConstraintLayout rowAddGroup = ViewBindings.findChildViewById(rootView, id);
      if (rowAddGroup == null) {
        break missingId;
      }

      id = R.id.rowCreateGroup;
      ConstraintLayout rowCreateGroup = ViewBindings.findChildViewById(rootView, id);
      if (rowCreateGroup == null) {
        break missingId;
      }

      id = R.id.rowScan;
      ConstraintLayout rowScan = ViewBindings.findChildViewById(rootView, id);
      if (rowScan == null) {
        break missingId;
      }

      // If both toolbar and tvTitle are absent, toolbar is checked first and is the ID reported,
      // and tvTitle is never looked up.
      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed. The cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new ActivityContactsAddBinding((ConstraintLayout) rootView, cardMenu, ivAddFriendArrow,
          ivAddFriendIcon, ivAddGroupArrow, ivAddGroupIcon, ivBack, ivCreateGroupArrow,
          ivCreateGroupIcon, ivScanArrow, ivScanIcon, rowAddFriend, rowAddGroup, rowCreateGroup,
          rowScan, toolbar, tvTitle);
    }
    // getResourceName gives the full package:type/entry form, so a missing rowScan is reported as
    // <package>:id/rowScan.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind and both inflate methods never return null, so callers need no null
    // check on the binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

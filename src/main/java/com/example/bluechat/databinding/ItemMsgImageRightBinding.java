/*
 * Gives typed access to the ten child views of the item_msg_image_right layout and its
 * ConstraintLayout root. inflate creates the tree and hands the root to bind. bind resolves each
 * child by id in a fixed order and builds the binding only once all are present; otherwise it
 * throws for the first absent one. The fields are final, so a binding always refers to the views
 * of the tree it was built from.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemMsgImageRightBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout flBubble;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivFailed;

  @NonNull
  public final ShapeableImageView ivImage;

  @NonNull
  public final ImageView ivTail;

  /**
   * pbSending and pbSendingCenter are separate ProgressBar views with separate ids, and bind
   * requires both.
   */
  @NonNull
  public final ProgressBar pbSending;

  @NonNull
  public final ProgressBar pbSendingCenter;

  @NonNull
  public final TextView tvReadStatus;

  @NonNull
  public final TextView tvTime;

  /**
   * Typed as plain View, so only View methods are available on it without a cast, and a view of
   * any class with this id passes bind.
   */
  @NonNull
  public final View viewSendingOverlay;

  /**
   * Stores the ten references bind found; it performs no checks of its own.
   */
  private ItemMsgImageRightBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout flBubble, @NonNull ShapeableImageView ivAvatar,
      @NonNull ImageView ivFailed, @NonNull ShapeableImageView ivImage, @NonNull ImageView ivTail,
      @NonNull ProgressBar pbSending, @NonNull ProgressBar pbSendingCenter,
      @NonNull TextView tvReadStatus, @NonNull TextView tvTime, @NonNull View viewSendingOverlay) {
    this.rootView = rootView;
    this.flBubble = flBubble;
    this.ivAvatar = ivAvatar;
    this.ivFailed = ivFailed;
    this.ivImage = ivImage;
    this.ivTail = ivTail;
    this.pbSending = pbSending;
    this.pbSendingCenter = pbSendingCenter;
    this.tvReadStatus = tvReadStatus;
    this.tvTime = tvTime;
    this.viewSendingOverlay = viewSendingOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflate with a null parent and attachToParent false; the caller must attach the
   * returned root itself.
   */
  @NonNull
  public static ItemMsgImageRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgImageRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated without attaching so bind gets the layout root. If attachment is requested,
    // it follows through addView on a parent that must then be non-null.
    View root = inflater.inflate(R.layout.item_msg_image_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgImageRightBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first. A null result breaks out, so later views are not looked up and id
    // names the missing one.
    missingId: {
      id = R.id.flBubble;
      FrameLayout flBubble = ViewBindings.findChildViewById(rootView, id);
      if (flBubble == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivFailed;
      ImageView ivFailed = ViewBindings.findChildViewById(rootView, id);
      if (ivFailed == null) {
        break missingId;
      }

      id = R.id.ivImage;
      ShapeableImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.ivTail;
      ImageView ivTail = ViewBindings.findChildViewById(rootView, id);
      if (ivTail == null) {
        break missingId;
      }

      id = R.id.pbSending;
      ProgressBar pbSending = ViewBindings.findChildViewById(rootView, id);
      if (pbSending == null) {
        break missingId;
      }

      id = R.id.pbSendingCenter;
      ProgressBar pbSendingCenter = ViewBindings.findChildViewById(rootView, id);
      if (pbSendingCenter == null) {
        break missingId;
      }

      id = R.id.tvReadStatus;
      TextView tvReadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvReadStatus == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.viewSendingOverlay;
      View viewSendingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (viewSendingOverlay == null) {
        break missingId;
      }

      // A ClassCastException here means the layout's root is not a ConstraintLayout, even if all
      // ten children were found.
      return new ItemMsgImageRightBinding((ConstraintLayout) rootView, flBubble, ivAvatar, ivFailed,
          ivImage, ivTail, pbSending, pbSendingCenter, tvReadStatus, tvTime, viewSendingOverlay);
    }
    // For example, if every view but pbSendingCenter is present, id still holds pbSendingCenter's
    // id here and the message ends in id/pbSendingCenter.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

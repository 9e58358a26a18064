/*
 * Wraps the item_msg_video_right layout in a holder with eleven required children under a
 * ConstraintLayout root: bubble frame, avatar, snapshot and play icon, two ProgressBars (pbSending
 * and pbSendingCenter), ivFailed, three TextViews and viewSendingOverlay. Both inflate overloads
 * feed bind, which resolves the ids one by one in field order; only when all eleven resolve is the
 * holder built, otherwise an exception names the first one missing.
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

public final class ItemMsgVideoRightBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout flBubble;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivFailed;

  @NonNull
  public final ImageView ivPlayIcon;

  @NonNull
  public final ShapeableImageView ivSnapshot;

  @NonNull
  public final ProgressBar pbSending;

  @NonNull
  public final ProgressBar pbSendingCenter;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvReadStatus;

  @NonNull
  public final TextView tvTime;

  /**
   * Typed as plain View, so any widget class carrying this id satisfies the lookup.
   */
  @NonNull
  public final View viewSendingOverlay;

  /**
   * Argument order mirrors the field order; since both ProgressBars share a type, swapping
   * pbSending and pbSendingCenter here would compile yet bind each field to the other view.
   */
  private ItemMsgVideoRightBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout flBubble, @NonNull ShapeableImageView ivAvatar,
      @NonNull ImageView ivFailed, @NonNull ImageView ivPlayIcon,
      @NonNull ShapeableImageView ivSnapshot, @NonNull ProgressBar pbSending,
      @NonNull ProgressBar pbSendingCenter, @NonNull TextView tvDuration,
      @NonNull TextView tvReadStatus, @NonNull TextView tvTime, @NonNull View viewSendingOverlay) {
    this.rootView = rootView;
    this.flBubble = flBubble;
    this.ivAvatar = ivAvatar;
    this.ivFailed = ivFailed;
    this.ivPlayIcon = ivPlayIcon;
    this.ivSnapshot = ivSnapshot;
    this.pbSending = pbSending;
    this.pbSendingCenter = pbSendingCenter;
    this.tvDuration = tvDuration;
    this.tvReadStatus = tvReadStatus;
    this.tvTime = tvTime;
    this.viewSendingOverlay = viewSendingOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgVideoRightBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, leaving the caller to add the returned root
    // to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgVideoRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_msg_video_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgVideoRightBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; the throw after the block reads it to name the
    // failure.
    int id;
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

      id = R.id.ivPlayIcon;
      ImageView ivPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayIcon == null) {
        break missingId;
      }

      id = R.id.ivSnapshot;
      ShapeableImageView ivSnapshot = ViewBindings.findChildViewById(rootView, id);
      if (ivSnapshot == null) {
        break missingId;
      }

      id = R.id.pbSending;
      ProgressBar pbSending = ViewBindings.findChildViewById(rootView, id);
      if (pbSending == null) {
        break missingId;
      }

      // Example: if only pbSendingCenter is missing, six lookups succeed, this one returns null,
      // id is R.id.pbSendingCenter, and the four later ids are never searched.
      id = R.id.pbSendingCenter;
      ProgressBar pbSendingCenter = ViewBindings.findChildViewById(rootView, id);
      if (pbSendingCenter == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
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

      // Eleven children are passed positionally, so any change to the layout's ids must be matched
      // both in the lookups above and in this argument list.
      return new ItemMsgVideoRightBinding((ConstraintLayout) rootView, flBubble, ivAvatar, ivFailed,
          ivPlayIcon, ivSnapshot, pbSending, pbSendingCenter, tvDuration, tvReadStatus, tvTime,
          viewSendingOverlay);
    }
    // Reached only by a break; the resource name makes the exception text identify the missing
    // view, ending in id/pbSendingCenter for the case above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

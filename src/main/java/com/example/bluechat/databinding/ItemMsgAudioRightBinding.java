/*
 * Binds the item_msg_audio_right layout: a ConstraintLayout root and eight children that the row
 * code fills in. The children match those of the left audio binding, except that tvReadStatus
 * takes the place of tvUnread. inflate produces the tree and calls bind, which resolves every
 * child before the private constructor stores them.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemMsgAudioRightBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout flBubble;

  @NonNull
  public final ImageView ivAudio;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivTail;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final TextView tvDuration;

  /**
   * Required like the other children: bind fails if the layout has no view with this id.
   */
  @NonNull
  public final TextView tvReadStatus;

  @NonNull
  public final TextView tvTime;

  private ItemMsgAudioRightBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout flBubble, @NonNull ImageView ivAudio,
      @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivTail,
      @NonNull LinearLayout llContent, @NonNull TextView tvDuration,
      @NonNull TextView tvReadStatus, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.flBubble = flBubble;
    this.ivAudio = ivAudio;
    this.ivAvatar = ivAvatar;
    this.ivTail = ivTail;
    this.llContent = llContent;
    this.tvDuration = tvDuration;
    this.tvReadStatus = tvReadStatus;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflating with a null parent and no attach, so the root has no parent layout
   * parameters until a caller adds it somewhere.
   */
  @NonNull
  public static ItemMsgAudioRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgAudioRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so inflate returns the layout root itself, which bind needs.
    // The optional attach happens afterwards through addView.
    View root = inflater.inflate(R.layout.item_msg_audio_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgAudioRightBinding bind(@NonNull View rootView) {
    // Tracks which id is being looked up so the failure path after the block can name it.
    int id;
    // Lookups run in field order. The return inside the block is reached only when all eight
    // succeed; otherwise a break skips to the code that throws.
    missingId: {
      id = R.id.flBubble;
      FrameLayout flBubble = ViewBindings.findChildViewById(rootView, id);
      if (flBubble == null) {
        break missingId;
      }

      id = R.id.ivAudio;
      ImageView ivAudio = ViewBindings.findChildViewById(rootView, id);
      if (ivAudio == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivTail;
      ImageView ivTail = ViewBindings.findChildViewById(rootView, id);
      if (ivTail == null) {
        break missingId;
      }

      id = R.id.llContent;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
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

      // Casting the root fails with ClassCastException if the layout's top view is not a
      // ConstraintLayout.
      return new ItemMsgAudioRightBinding((ConstraintLayout) rootView, flBubble, ivAudio, ivAvatar,
          ivTail, llContent, tvDuration, tvReadStatus, tvTime);
    }
    // Turns the numeric id into its resource name so the message shows which view was absent, for
    // example one ending in id/tvReadStatus when only that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds the six child views of the item_msg_image_left layout and its ConstraintLayout root. The
 * inflate overloads build that layout and delegate to bind. bind can also be called on an existing
 * root, and either way it returns a binding with every field set or throws.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemMsgImageLeftBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout flBubble;

  /**
   * ivAvatar and ivImage are ShapeableImageView while ivTail is a plain ImageView. bind assigns
   * its lookups to these types, so the layout's views must match.
   */
  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ShapeableImageView ivImage;

  @NonNull
  public final ImageView ivTail;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUnread;

  /**
   * Private: reachable only from bind, after all six lookups have returned non-null.
   */
  private ItemMsgImageLeftBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout flBubble, @NonNull ShapeableImageView ivAvatar,
      @NonNull ShapeableImageView ivImage, @NonNull ImageView ivTail, @NonNull TextView tvTime,
      @NonNull TextView tvUnread) {
    this.rootView = rootView;
    this.flBubble = flBubble;
    this.ivAvatar = ivAvatar;
    this.ivImage = ivImage;
    this.ivTail = ivTail;
    this.tvTime = tvTime;
    this.tvUnread = tvUnread;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgImageLeftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true with a null parent fails at addView. false leaves the new root detached,
   * with parent used only for its layout parameters.
   */
  @NonNull
  public static ItemMsgImageLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_msg_image_left, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgImageLeftBinding bind(@NonNull View rootView) {
    // Set before every lookup; after a break it is the id of the first missing child, which the
    // code after the block reports.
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

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvUnread;
      TextView tvUnread = ViewBindings.findChildViewById(rootView, id);
      if (tvUnread == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so the layout's top view must be of that type or
      // ClassCastException follows.
      return new ItemMsgImageLeftBinding((ConstraintLayout) rootView, flBubble, ivAvatar, ivImage,
          ivTail, tvTime, tvUnread);
    }
    // getResourceName maps the id back to its name, giving messages such as one ending in
    // id/ivTail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_conversation_list layout, a ConstraintLayout row, to typed fields for an avatar
 * and online indicator, a selection checkbox, nickname, last message and time, and two badge
 * views. Both inflate overloads end in bind, which looks up eleven children by ID in field order
 * and only then calls the private constructor. A missing child stops the lookups and raises a
 * NullPointerException that names the first absent ID, so every field of a returned binding is
 * set.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemConversationListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatarContainer;

  @NonNull
  public final FrameLayout badgeContainer;

  /**
   * The lookup's result is cast to CheckBox on assignment, so a view of another type under this ID
   * throws ClassCastException in bind.
   */
  @NonNull
  public final CheckBox cbSelect;

  @NonNull
  public final CardView cvUnreadBadge;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final View onlineIndicator;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvLastMessage;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUnreadCount;

  /**
   * Private, so instances come only from bind after every child has been found.
   */
  private ItemConversationListBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatarContainer, @NonNull FrameLayout badgeContainer,
      @NonNull CheckBox cbSelect, @NonNull CardView cvUnreadBadge,
      @NonNull ShapeableImageView ivAvatar, @NonNull View onlineIndicator,
      @NonNull TextView tvBadge, @NonNull TextView tvLastMessage, @NonNull TextView tvNickname,
      @NonNull TextView tvTime, @NonNull TextView tvUnreadCount) {
    this.rootView = rootView;
    this.avatarContainer = avatarContainer;
    this.badgeContainer = badgeContainer;
    this.cbSelect = cbSelect;
    this.cvUnreadBadge = cvUnreadBadge;
    this.ivAvatar = ivAvatar;
    this.onlineIndicator = onlineIndicator;
    this.tvBadge = tvBadge;
    this.tvLastMessage = tvLastMessage;
    this.tvNickname = tvNickname;
    this.tvTime = tvTime;
    this.tvUnreadCount = tvUnreadCount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from the parent without
    // attaching, so the addView below attaches at most once; attachToParent true with a null
    // parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.item_conversation_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationListBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // Each lookup stores its ID in id before searching, so a break leaves id naming the view that
    // was not found; across the eleven checks, a layout missing both tvBadge and tvTime reports
    // tvBadge.
    missingId: {
      id = R.id.avatarContainer;
      FrameLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.badgeContainer;
      FrameLayout badgeContainer = ViewBindings.findChildViewById(rootView, id);
      if (badgeContainer == null) {
        break missingId;
      }

      id = R.id.cbSelect;
      CheckBox cbSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSelect == null) {
        break missingId;
      }

      id = R.id.cvUnreadBadge;
      CardView cvUnreadBadge = ViewBindings.findChildViewById(rootView, id);
      if (cvUnreadBadge == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.onlineIndicator;
      View onlineIndicator = ViewBindings.findChildViewById(rootView, id);
      if (onlineIndicator == null) {
        break missingId;
      }

      id = R.id.tvBadge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tvLastMessage;
      TextView tvLastMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLastMessage == null) {
        break missingId;
      }

      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvUnreadCount;
      TextView tvUnreadCount = ViewBindings.findChildViewById(rootView, id);
      if (tvUnreadCount == null) {
        break missingId;
      }

      // Reached only after all eleven lookups returned non-null; the cast throws
      // ClassCastException if the layout root is not a ConstraintLayout.
      return new ItemConversationListBinding((ConstraintLayout) rootView, avatarContainer,
          badgeContainer, cbSelect, cvUnreadBadge, ivAvatar, onlineIndicator, tvBadge, tvLastMessage,
          tvNickname, tvTime, tvUnreadCount);
    }
    // Converts the numeric ID to its package:type/name resource name so the exception message
    // identifies which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

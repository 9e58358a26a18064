/*
 * Binds the item_group layout, a MaterialCardView holding a group avatar, delete button, name,
 * last message, time and unread badge, to typed fields. Either inflate overload inflates the
 * layout and passes its root to bind, which finds the six children by ID in field order. The bind
 * method returns a binding with every field set, or throws a NullPointerException naming the first
 * ID it could not find.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemGroupBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView groupAvatarImageView;

  @NonNull
  public final ImageView groupDeleteButton;

  @NonNull
  public final TextView groupLastMessageTextView;

  @NonNull
  public final TextView groupNameTextView;

  @NonNull
  public final TextView groupTimeTextView;

  @NonNull
  public final TextView groupUnreadBadge;

  private ItemGroupBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView groupAvatarImageView, @NonNull ImageView groupDeleteButton,
      @NonNull TextView groupLastMessageTextView, @NonNull TextView groupNameTextView,
      @NonNull TextView groupTimeTextView, @NonNull TextView groupUnreadBadge) {
    this.rootView = rootView;
    this.groupAvatarImageView = groupAvatarImageView;
    this.groupDeleteButton = groupDeleteButton;
    this.groupLastMessageTextView = groupLastMessageTextView;
    this.groupNameTextView = groupNameTextView;
    this.groupTimeTextView = groupTimeTextView;
    this.groupUnreadBadge = groupUnreadBadge;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and does not attach, so the root carries no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the parent's layout params while deferring attachment to the addView below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // Each failed lookup breaks here with id holding the ID just tried; if groupNameTextView and
    // groupUnreadBadge are both missing, the message names groupNameTextView because it is checked
    // first.
    missingId: {
      id = R.id.groupAvatarImageView;
      ImageView groupAvatarImageView = ViewBindings.findChildViewById(rootView, id);
      if (groupAvatarImageView == null) {
        break missingId;
      }

      id = R.id.groupDeleteButton;
      ImageView groupDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (groupDeleteButton == null) {
        break missingId;
      }

      id = R.id.groupLastMessageTextView;
      TextView groupLastMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (groupLastMessageTextView == null) {
        break missingId;
      }

      id = R.id.groupNameTextView;
      TextView groupNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (groupNameTextView == null) {
        break missingId;
      }

      id = R.id.groupTimeTextView;
      TextView groupTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (groupTimeTextView == null) {
        break missingId;
      }

      id = R.id.groupUnreadBadge;
      TextView groupUnreadBadge = ViewBindings.findChildViewById(rootView, id);
      if (groupUnreadBadge == null) {
        break missingId;
      }

      // The constructor is reached only after all six lookups succeeded; the cast throws
      // ClassCastException if the root is not a MaterialCardView.
      return new ItemGroupBinding((MaterialCardView) rootView, groupAvatarImageView,
          groupDeleteButton, groupLastMessageTextView, groupNameTextView, groupTimeTextView,
          groupUnreadBadge);
    }
    // getResourceName yields the package:type/name form of the failed ID for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

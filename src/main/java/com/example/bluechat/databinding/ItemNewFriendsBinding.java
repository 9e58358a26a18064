/*
 * Wraps the item_new_friends layout in a holder whose root is a MaterialCardView and whose four
 * required children are arrowIcon, iconContainer, newFriendsBadge and newFriendsTitle. inflate
 * builds the tree and bind resolves the children in that order, returning a holder only when all
 * four exist and throwing for the first one that does not.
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

public final class ItemNewFriendsBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView arrowIcon;

  /**
   * Declared as View, so the layout may use any container or widget for this id without changing
   * this holder.
   */
  @NonNull
  public final View iconContainer;

  @NonNull
  public final TextView newFriendsBadge;

  @NonNull
  public final TextView newFriendsTitle;

  private ItemNewFriendsBinding(@NonNull MaterialCardView rootView, @NonNull ImageView arrowIcon,
      @NonNull View iconContainer, @NonNull TextView newFriendsBadge,
      @NonNull TextView newFriendsTitle) {
    this.rootView = rootView;
    this.arrowIcon = arrowIcon;
    this.iconContainer = iconContainer;
    this.newFriendsBadge = newFriendsBadge;
    this.newFriendsTitle = newFriendsTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNewFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNewFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies LayoutParams here; attaching happens in the addView
    // below.
    View root = inflater.inflate(R.layout.item_new_friends, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNewFriendsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.arrowIcon;
      ImageView arrowIcon = ViewBindings.findChildViewById(rootView, id);
      if (arrowIcon == null) {
        break missingId;
      }

      id = R.id.iconContainer;
      // No type check applies here beyond View, while the other three lookups cast to ImageView or
      // TextView on assignment and throw ClassCastException on a mismatched widget.
      View iconContainer = ViewBindings.findChildViewById(rootView, id);
      if (iconContainer == null) {
        break missingId;
      }

      id = R.id.newFriendsBadge;
      TextView newFriendsBadge = ViewBindings.findChildViewById(rootView, id);
      if (newFriendsBadge == null) {
        break missingId;
      }

      id = R.id.newFriendsTitle;
      TextView newFriendsTitle = ViewBindings.findChildViewById(rootView, id);
      if (newFriendsTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a MaterialCardView.
      return new ItemNewFriendsBinding((MaterialCardView) rootView, arrowIcon, iconContainer,
          newFriendsBadge, newFriendsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

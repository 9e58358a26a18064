/*
 * Wraps the popup_action_menu layout in a holder with a LinearLayout root and two required
 * CardView children, menuAddFriend and menuCreateGroup. inflate produces the tree and bind
 * resolves both ids in that order, returning the holder when both exist and otherwise throwing a
 * NullPointerException that names the first missing id.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;

public final class PopupActionMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView menuAddFriend;

  @NonNull
  public final CardView menuCreateGroup;

  private PopupActionMenuBinding(@NonNull LinearLayout rootView, @NonNull CardView menuAddFriend,
      @NonNull CardView menuCreateGroup) {
    this.rootView = rootView;
    this.menuAddFriend = menuAddFriend;
    this.menuCreateGroup = menuCreateGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupActionMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupActionMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even with a parent; attaching, when requested, is the explicit
    // addView on the next lines.
    View root = inflater.inflate(R.layout.popup_action_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupActionMenuBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.menuAddFriend;
      CardView menuAddFriend = ViewBindings.findChildViewById(rootView, id);
      if (menuAddFriend == null) {
        break missingId;
      }

      id = R.id.menuCreateGroup;
      CardView menuCreateGroup = ViewBindings.findChildViewById(rootView, id);
      if (menuCreateGroup == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed; both children have already been
      // confirmed present.
      return new PopupActionMenuBinding((LinearLayout) rootView, menuAddFriend, menuCreateGroup);
    }
    // id still holds whichever of the two lookups returned null, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_contact layout, a MaterialCardView holding an avatar, delete button, name, last
 * message, time, unread badge and status indicator, to typed fields. Callers either inflate the
 * layout through one of the inflate overloads or pass an existing root to bind. Both paths end in
 * bind, which resolves the seven children by ID before calling the private constructor. Any
 * missing child aborts binding with a NullPointerException naming that ID, so a returned binding
 * never has an absent view.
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

public final class ItemContactBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView avatarImageView;

  /**
   * The lookup's result is cast to ImageView on assignment, so a view of another type under this
   * ID throws ClassCastException in bind.
   */
  @NonNull
  public final ImageView deleteButton;

  @NonNull
  public final TextView lastMessageTextView;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final View statusIndicator;

  @NonNull
  public final TextView timeTextView;

  @NonNull
  public final TextView unreadBadge;

  private ItemContactBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView avatarImageView, @NonNull ImageView deleteButton,
      @NonNull TextView lastMessageTextView, @NonNull TextView nameTextView,
      @NonNull View statusIndicator, @NonNull TextView timeTextView,
      @NonNull TextView unreadBadge) {
    this.rootView = rootView;
    this.avatarImageView = avatarImageView;
    this.deleteButton = deleteButton;
    this.lastMessageTextView = lastMessageTextView;
    this.nameTextView = nameTextView;
    this.statusIndicator = statusIndicator;
    this.timeTextView = timeTextView;
    this.unreadBadge = unreadBadge;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here means the parent only supplies layout params; attaching happens in the addView
    // below, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // Lookups run in field order and the first null exits the block with id naming that view; a
    // missing nameTextView is reported even if statusIndicator is also absent.
    missingId: {
      id = R.id.avatarImageView;
      ImageView avatarImageView = ViewBindings.findChildViewById(rootView, id);
      if (avatarImageView == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.lastMessageTextView;
      TextView lastMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (lastMessageTextView == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.statusIndicator;
      View statusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (statusIndicator == null) {
        break missingId;
      }

      id = R.id.timeTextView;
      TextView timeTextView = ViewBindings.findChildViewById(rootView, id);
      if (timeTextView == null) {
        break missingId;
      }

      id = R.id.unreadBadge;
      TextView unreadBadge = ViewBindings.findChildViewById(rootView, id);
      if (unreadBadge == null) {
        break missingId;
      }

      return new ItemContactBinding((MaterialCardView) rootView, avatarImageView, deleteButton,
          lastMessageTextView, nameTextView, statusIndicator, timeTextView, unreadBadge);
    }
    // Only reached through a break, so id always holds the ID of a view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

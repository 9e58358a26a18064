/*
 * Binds the item_chat_conversation layout, a ConstraintLayout row with an avatar container and
 * image, a name, last message, time, unread badge and online indicator, to typed fields. Either
 * inflate overload passes its inflated root to bind, which looks up the seven children by ID in
 * field order. A binding is built only when every lookup succeeds, so callers can use each public
 * field without null checks; otherwise bind throws, naming the first ID it failed to find.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

public final class ItemChatConversationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatarContainer;

  @NonNull
  public final ShapeableImageView avatarImage;

  @NonNull
  public final MaterialTextView lastMessageText;

  @NonNull
  public final MaterialTextView nameText;

  @NonNull
  public final View onlineIndicator;

  @NonNull
  public final MaterialTextView timeText;

  @NonNull
  public final MaterialTextView unreadBadge;

  private ItemChatConversationBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatarContainer, @NonNull ShapeableImageView avatarImage,
      @NonNull MaterialTextView lastMessageText, @NonNull MaterialTextView nameText,
      @NonNull View onlineIndicator, @NonNull MaterialTextView timeText,
      @NonNull MaterialTextView unreadBadge) {
    this.rootView = rootView;
    this.avatarContainer = avatarContainer;
    this.avatarImage = avatarImage;
    this.lastMessageText = lastMessageText;
    this.nameText = nameText;
    this.onlineIndicator = onlineIndicator;
    this.timeText = timeText;
    this.unreadBadge = unreadBadge;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatConversationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the parent's layout params for the root while leaving attachment to the addView
    // below; passing attachToParent true with a null parent makes addView throw
    // NullPointerException.
    View root = inflater.inflate(R.layout.item_chat_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatConversationBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // Each failed lookup breaks out of this block with id still set to the ID tried, so the code
    // after it reports exactly that view; a layout lacking both timeText and unreadBadge is
    // reported as missing timeText.
    missingId: {
      id = R.id.avatarContainer;
      FrameLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.avatarImage;
      ShapeableImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.lastMessageText;
      MaterialTextView lastMessageText = ViewBindings.findChildViewById(rootView, id);
      if (lastMessageText == null) {
        break missingId;
      }

      id = R.id.nameText;
      MaterialTextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.onlineIndicator;
      View onlineIndicator = ViewBindings.findChildViewById(rootView, id);
      if (onlineIndicator == null) {
        break missingId;
      }

      id = R.id.timeText;
      MaterialTextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.unreadBadge;
      MaterialTextView unreadBadge = ViewBindings.findChildViewById(rootView, id);
      if (unreadBadge == null) {
        break missingId;
      }

      return new ItemChatConversationBinding((ConstraintLayout) rootView, avatarContainer,
          avatarImage, lastMessageText, nameText, onlineIndicator, timeText, unreadBadge);
    }
    // getResourceName gives the package:type/name form of the ID, so the message identifies the
    // layout entry rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

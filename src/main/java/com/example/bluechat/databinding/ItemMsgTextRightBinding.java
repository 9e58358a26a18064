/*
 * Wraps the item_msg_text_right layout in a holder exposing seven required children under a
 * ConstraintLayout root, among them the pbSending ProgressBar, the ivFailed image and the
 * tvReadStatus text beside the avatar, tail, bubble and time views. inflate turns the layout into
 * a view tree and bind walks a fixed list of ids against it, building the holder only when every
 * id resolves; the first unresolved id ends the walk with an exception naming it.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ItemMsgTextRightBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivFailed;

  @NonNull
  public final ImageView ivTail;

  @NonNull
  public final ProgressBar pbSending;

  @NonNull
  public final TextView tvBubble;

  @NonNull
  public final TextView tvReadStatus;

  @NonNull
  public final TextView tvTime;

  /**
   * Takes the root plus the seven children in field order; being private, it is reached only from
   * bind after all lookups succeed.
   */
  private ItemMsgTextRightBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivFailed, @NonNull ImageView ivTail,
      @NonNull ProgressBar pbSending, @NonNull TextView tvBubble, @NonNull TextView tvReadStatus,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivFailed = ivFailed;
    this.ivTail = ivTail;
    this.pbSending = pbSending;
    this.tvBubble = tvBubble;
    this.tvReadStatus = tvReadStatus;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgTextRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgTextRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_msg_text_right, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgTextRightBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run ivAvatar, ivFailed, ivTail, pbSending, tvBubble, tvReadStatus, tvTime; if
    // pbSending is absent, the three before it succeed, the break fires with id equal to
    // R.id.pbSending, and the remaining three are never searched.
    missingId: {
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

      id = R.id.tvBubble;
      TextView tvBubble = ViewBindings.findChildViewById(rootView, id);
      if (tvBubble == null) {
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

      // Casting the root assumes the layout's top element is a ConstraintLayout; another type
      // throws ClassCastException even when all seven children exist.
      return new ItemMsgTextRightBinding((ConstraintLayout) rootView, ivAvatar, ivFailed, ivTail,
          pbSending, tvBubble, tvReadStatus, tvTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

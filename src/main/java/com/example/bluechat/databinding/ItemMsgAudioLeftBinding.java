/*
 * Collects the views of the item_msg_audio_left layout into final fields so code that fills the
 * row can reach them directly. The static inflate methods create the view tree and pass its root
 * to bind. bind looks up the eight required children in turn and only then calls the private
 * constructor, so a returned binding always has all of them. getRoot returns the ConstraintLayout
 * root.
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

public final class ItemMsgAudioLeftBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; the cast in bind guarantees it is a
   * ConstraintLayout.
   */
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

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUnread;

  /**
   * Only stores what bind found; no argument is checked here because bind has already rejected
   * nulls.
   */
  private ItemMsgAudioLeftBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout flBubble, @NonNull ImageView ivAudio,
      @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivTail,
      @NonNull LinearLayout llContent, @NonNull TextView tvDuration, @NonNull TextView tvTime,
      @NonNull TextView tvUnread) {
    this.rootView = rootView;
    this.flBubble = flBubble;
    this.ivAudio = ivAudio;
    this.ivAvatar = ivAvatar;
    this.ivTail = ivTail;
    this.llContent = llContent;
    this.tvDuration = tvDuration;
    this.tvTime = tvTime;
    this.tvUnread = tvUnread;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgAudioLeftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, since otherwise addView is called on it.
   * Inflating with attachToRoot false keeps the layout root as the value handed to bind.
   */
  @NonNull
  public static ItemMsgAudioLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_msg_audio_left, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgAudioLeftBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the first missing view;
    // later views are not searched.
    int id;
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
      // ivAvatar is read as a ShapeableImageView, so a view with that id but of a different class
      // fails with ClassCastException instead of the missing-view message.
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

      return new ItemMsgAudioLeftBinding((ConstraintLayout) rootView, flBubble, ivAudio, ivAvatar,
          ivTail, llContent, tvDuration, tvTime, tvUnread);
    }
    // For example, when every view up to llContent is found but tvDuration is not, the break
    // leaves id at tvDuration's id and the message ends with id/tvDuration.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the item_moment_comment layout, whose root is itself the single TextView. The binding
 * therefore exposes one view under two names: getRoot and commentTextView return the same object.
 * inflate builds the layout and passes its root to bind.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.bluechat.R;

public final class ItemMomentCommentBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView commentTextView;

  private ItemMomentCommentBinding(@NonNull TextView rootView,
      @NonNull TextView commentTextView) {
    this.rootView = rootView;
    this.commentTextView = commentTextView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMomentCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMomentCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_moment_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMomentCommentBinding bind(@NonNull View rootView) {
    // The explicit check gives a null root a NullPointerException with the message rootView before
    // the cast is reached.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No lookup is needed because the root is the view itself; a root that is not a TextView
    // throws ClassCastException here.
    TextView commentTextView = (TextView) rootView;
    return new ItemMomentCommentBinding((TextView) rootView, commentTextView);
  }
}

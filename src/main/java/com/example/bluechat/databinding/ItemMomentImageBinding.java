/*
 * Keeps a reference to the one ImageView in the item_moment_image layout together with its
 * ConstraintLayout root. inflate turns the layout into views and calls bind. bind finds
 * momentImageView by id and passes it to the private constructor. A caller holding an already
 * inflated view can call bind alone.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;

public final class ItemMomentImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView momentImageView;

  private ItemMomentImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView momentImageView) {
    this.rootView = rootView;
    this.momentImageView = momentImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMomentImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMomentImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is always the layout root. Attaching,
    // when asked, is done by addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_moment_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMomentImageBinding bind(@NonNull View rootView) {
    int id;
    // The block holds a single lookup. A missing momentImageView breaks out with id still set, and
    // that id's name goes into the exception.
    missingId: {
      id = R.id.momentImageView;
      ImageView momentImageView = ViewBindings.findChildViewById(rootView, id);
      if (momentImageView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new ItemMomentImageBinding((ConstraintLayout) rootView, momentImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

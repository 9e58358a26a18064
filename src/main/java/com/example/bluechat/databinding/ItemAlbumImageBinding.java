/*
 * Binds the item_album_image layout, a FrameLayout holding an image, a checkmark, an order label
 * and a selection overlay, to typed fields. Both inflate overloads end in bind, which looks up
 * each child by ID and builds the binding only when all four are found, so every instance has
 * non-null fields.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;

public final class ItemAlbumImageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView albumImageView;

  @NonNull
  public final View checkmarkView;

  @NonNull
  public final TextView orderTextView;

  @NonNull
  public final View selectionOverlay;

  private ItemAlbumImageBinding(@NonNull FrameLayout rootView, @NonNull ImageView albumImageView,
      @NonNull View checkmarkView, @NonNull TextView orderTextView,
      @NonNull View selectionOverlay) {
    this.rootView = rootView;
    this.albumImageView = albumImageView;
    this.checkmarkView = checkmarkView;
    this.orderTextView = orderTextView;
    this.selectionOverlay = selectionOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here keeps the parent's layout params for sizing but leaves attaching to the explicit
    // addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_album_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumImageBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // The labeled block lets each missing view jump straight to the error path with id still
    // naming the lookup that failed; if checkmarkView and orderTextView are both absent, only
    // checkmarkView is reported because the checks run in field order.
    missingId: {
      id = R.id.albumImageView;
      ImageView albumImageView = ViewBindings.findChildViewById(rootView, id);
      if (albumImageView == null) {
        break missingId;
      }

      id = R.id.checkmarkView;
      View checkmarkView = ViewBindings.findChildViewById(rootView, id);
      if (checkmarkView == null) {
        break missingId;
      }

      id = R.id.orderTextView;
      TextView orderTextView = ViewBindings.findChildViewById(rootView, id);
      if (orderTextView == null) {
        break missingId;
      }

      id = R.id.selectionOverlay;
      View selectionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (selectionOverlay == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new ItemAlbumImageBinding((FrameLayout) rootView, albumImageView, checkmarkView,
          orderTextView, selectionOverlay);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

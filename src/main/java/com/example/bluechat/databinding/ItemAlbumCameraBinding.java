/*
 * Wraps the root FrameLayout of the item_album_camera layout so callers can inflate it, or wrap an
 * existing view, and then reach it through getRoot; this layout exposes no child views.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.bluechat.R;

public final class ItemAlbumCameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ItemAlbumCameraBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater size the root with the parent's layout params, while
    // false holds off attaching; attachToParent true needs a non-null parent or addView throws.
    View root = inflater.inflate(R.layout.item_album_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumCameraBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemAlbumCameraBinding((FrameLayout) rootView);
  }
}

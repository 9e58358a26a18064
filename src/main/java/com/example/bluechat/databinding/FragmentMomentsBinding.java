/*
 * Gives typed access to the views of fragment_moments, whose root is a LinearLayout. inflate
 * builds the tree and passes it to bind, which resolves each required child in turn. The binding
 * is constructed only when none is missing; otherwise bind throws, naming the first absent ID.
 * Callers then use getRoot() as the content view and the fields to fill the moments list, its
 * refresh control and the profile header.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Binds fragment_moments with a LinearLayout root; ivAdd, ivCover, ivProfileAvatar, rvMoments, swipeRefresh, tvEmpty, tvProfileName must all be present.
 */
public final class FragmentMomentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAdd;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ShapeableImageView ivProfileAvatar;

  /**
   * rvMoments and swipeRefresh are found independently by ID. The binding does not check whether
   * the list sits inside the refresh layout; that nesting comes from the XML alone.
   */
  @NonNull
  public final RecyclerView rvMoments;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  /**
   * Bound like every other field, so tvEmpty is present even while hidden; showing or hiding it is
   * left to the caller.
   */
  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvProfileName;

  private FragmentMomentsBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAdd, @NonNull ImageView ivCover, @NonNull ShapeableImageView ivProfileAvatar, @NonNull RecyclerView rvMoments, @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvEmpty, @NonNull TextView tvProfileName) {
    this.rootView = rootView;
    this.ivAdd = ivAdd;
    this.ivCover = ivCover;
    this.ivProfileAvatar = ivProfileAvatar;
    this.rvMoments = rvMoments;
    this.swipeRefresh = swipeRefresh;
    this.tvEmpty = tvEmpty;
    this.tvProfileName = tvProfileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMomentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMomentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, inflate returns the layout's LinearLayout rather than the parent,
    // which is what the cast in bind expects.
    View root = inflater.inflate(R.layout.fragment_moments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMomentsBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // Each null lookup jumps out with id naming that view. For example, a layout without
    // swipeRefresh fails after ivAdd, ivCover, ivProfileAvatar and rvMoments were found.
    missingId: {
      id = R.id.ivAdd;
      ImageView ivAdd = ViewBindings.findChildViewById(rootView, id);
      if (ivAdd == null) {
        break missingId;
      }

      id = R.id.ivCover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ivProfileAvatar;
      ShapeableImageView ivProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileAvatar == null) {
        break missingId;
      }

      id = R.id.rvMoments;
      RecyclerView rvMoments = ViewBindings.findChildViewById(rootView, id);
      if (rvMoments == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvProfileName;
      TextView tvProfileName = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileName == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if bind is handed a view whose class differs from
      // the layout's LinearLayout root.
      return new FragmentMomentsBinding((LinearLayout) rootView, ivAdd, ivCover, ivProfileAvatar, rvMoments, swipeRefresh, tvEmpty, tvProfileName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

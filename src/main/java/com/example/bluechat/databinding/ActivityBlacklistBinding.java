/*
 * Wraps the activity_blacklist layout in a typed holder. Either inflate overload builds the view
 * tree and passes its root to bind. bind looks up each required child by ID and either returns a
 * binding whose final fields point at those views or throws. The binding keeps no other state.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binds activity_blacklist with a LinearLayout root; layoutEmpty, rvBlacklist, toolbar must all be present.
 */
public final class ActivityBlacklistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final RecyclerView rvBlacklist;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so bind is the only source of instances, and bind calls this only once every lookup
   * has returned a view.
   */
  private ActivityBlacklistBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout layoutEmpty, @NonNull RecyclerView rvBlacklist, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.layoutEmpty = layoutEmpty;
    this.rvBlacklist = rvBlacklist;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBlacklistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBlacklistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout root itself; a non-null
    // parent only supplies layout params until the optional addView.
    View root = inflater.inflate(R.layout.activity_blacklist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBlacklistBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    missingId: {
      // Each ID is stored before its lookup, so a break leaves id naming the failed view; with
      // rvBlacklist absent, the message names rvBlacklist even though layoutEmpty was found.
      id = R.id.layoutEmpty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.rvBlacklist;
      RecyclerView rvBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (rvBlacklist == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityBlacklistBinding((LinearLayout) rootView, layoutEmpty, rvBlacklist, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

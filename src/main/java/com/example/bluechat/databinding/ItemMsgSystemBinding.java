/*
 * Wraps the item_msg_system layout in a holder whose only required child is tvSystemMsg, under a
 * FrameLayout root. inflate builds the view tree and passes it to bind, which looks the child up
 * once; callers then use the public field rather than searching the tree themselves.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;

public final class ItemMsgSystemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvSystemMsg;

  private ItemMsgSystemBinding(@NonNull FrameLayout rootView, @NonNull TextView tvSystemMsg) {
    this.rootView = rootView;
    this.tvSystemMsg = tvSystemMsg;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgSystemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgSystemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets it supply layout params without attaching; the
    // addView below does the attaching.
    View root = inflater.inflate(R.layout.item_msg_system, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgSystemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.tvSystemMsg;
      TextView tvSystemMsg = ViewBindings.findChildViewById(rootView, id);
      // A null lookup breaks out of the labeled block, skipping the constructor and reaching the
      // throw with id still set to tvSystemMsg.
      if (tvSystemMsg == null) {
        break missingId;
      }

      return new ItemMsgSystemBinding((FrameLayout) rootView, tvSystemMsg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

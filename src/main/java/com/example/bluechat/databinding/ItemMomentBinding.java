/*
 * Holds direct references to the views of the item_moment layout so callers can reach them without
 * repeated lookups. Instances come only from the static methods. inflate turns the layout into a
 * view tree and hands its root to bind, which looks up each required child by id, and the private
 * constructor then stores the results. A caller that already has an inflated root can call bind
 * directly. Every field is final and set once, so a binding stays tied to the one tree it was
 * built from.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemMomentBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and returned by getRoot. The cast in bind fixes its
   * type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is a descendant of rootView found by its own id in bind. None is null
   * after construction, because bind throws before calling the constructor if any lookup fails.
   */
  @NonNull
  public final ShapeableImageView avatarImageView;

  @NonNull
  public final ImageButton commentButton;

  @NonNull
  public final TextView commentCountTextView;

  @NonNull
  public final EditText commentEditText;

  @NonNull
  public final LinearLayout commentInputContainer;

  @NonNull
  public final LinearLayout commentsContainer;

  @NonNull
  public final TextView contentTextView;

  /**
   * Only the RecyclerView itself is bound here; this class sets neither its adapter nor its layout
   * manager.
   */
  @NonNull
  public final RecyclerView imagesRecyclerView;

  @NonNull
  public final ImageButton likeButton;

  @NonNull
  public final TextView likeCountTextView;

  @NonNull
  public final ImageButton sendCommentButton;

  @NonNull
  public final TextView timeTextView;

  @NonNull
  public final TextView userNameTextView;

  /**
   * Private, so the only way in is through bind, which has already checked every argument; it only
   * stores references and does no lookup of its own.
   */
  private ItemMomentBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView avatarImageView, @NonNull ImageButton commentButton,
      @NonNull TextView commentCountTextView, @NonNull EditText commentEditText,
      @NonNull LinearLayout commentInputContainer, @NonNull LinearLayout commentsContainer,
      @NonNull TextView contentTextView, @NonNull RecyclerView imagesRecyclerView,
      @NonNull ImageButton likeButton, @NonNull TextView likeCountTextView,
      @NonNull ImageButton sendCommentButton, @NonNull TextView timeTextView,
      @NonNull TextView userNameTextView) {
    this.rootView = rootView;
    this.avatarImageView = avatarImageView;
    this.commentButton = commentButton;
    this.commentCountTextView = commentCountTextView;
    this.commentEditText = commentEditText;
    this.commentInputContainer = commentInputContainer;
    this.commentsContainer = commentsContainer;
    this.contentTextView = contentTextView;
    this.imagesRecyclerView = imagesRecyclerView;
    this.likeButton = likeButton;
    this.likeCountTextView = likeCountTextView;
    this.sendCommentButton = sendCommentButton;
    this.timeTextView = timeTextView;
    this.userNameTextView = userNameTextView;
  }

  /**
   * Returns the same stored root on every call, narrowed from View to LinearLayout through a
   * covariant return.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout parameters from a parent
   * and the caller must add it to a view tree itself.
   */
  @NonNull
  public static ItemMomentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attachToRoot false, so parent only supplies layout
   * parameters and the explicit addView below does the attaching. This keeps the layout's own root
   * as the value given to bind, instead of parent, which inflate would return if it attached.
   */
  @NonNull
  public static ItemMomentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_moment, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the thirteen child views in a fixed order inside the labeled block. The first lookup
   * that returns null breaks out and skips the rest, and the code after the block turns the
   * failing id into an exception. When every lookup succeeds, the return inside the block means
   * that code never runs.
   */
  @NonNull
  public static ItemMomentBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it still holds the id of the view that was
    // not found.
    int id;
    missingId: {
      id = R.id.avatarImageView;
      // The result is assigned to a ShapeableImageView without a check, so a view with this id but
      // of another class fails with ClassCastException rather than the missing-view error.
      ShapeableImageView avatarImageView = ViewBindings.findChildViewById(rootView, id);
      if (avatarImageView == null) {
        break missingId;
      }

      id = R.id.commentButton;
      ImageButton commentButton = ViewBindings.findChildViewById(rootView, id);
      if (commentButton == null) {
        break missingId;
      }

      id = R.id.commentCountTextView;
      TextView commentCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (commentCountTextView == null) {
        break missingId;
      }

      id = R.id.commentEditText;
      EditText commentEditText = ViewBindings.findChildViewById(rootView, id);
      if (commentEditText == null) {
        break missingId;
      }

      id = R.id.commentInputContainer;
      LinearLayout commentInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (commentInputContainer == null) {
        break missingId;
      }

      id = R.id.commentsContainer;
      LinearLayout commentsContainer = ViewBindings.findChildViewById(rootView, id);
      if (commentsContainer == null) {
        break missingId;
      }

      id = R.id.contentTextView;
      TextView contentTextView = ViewBindings.findChildViewById(rootView, id);
      if (contentTextView == null) {
        break missingId;
      }

      id = R.id.imagesRecyclerView;
      RecyclerView imagesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (imagesRecyclerView == null) {
        break missingId;
      }

      id = R.id.likeButton;
      ImageButton likeButton = ViewBindings.findChildViewById(rootView, id);
      if (likeButton == null) {
        break missingId;
      }

      id = R.id.likeCountTextView;
      TextView likeCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (likeCountTextView == null) {
        break missingId;
      }

      id = R.id.sendCommentButton;
      ImageButton sendCommentButton = ViewBindings.findChildViewById(rootView, id);
      if (sendCommentButton == null) {
        break missingId;
      }

      id = R.id.timeTextView;
      TextView timeTextView = ViewBindings.findChildViewById(rootView, id);
      if (timeTextView == null) {
        break missingId;
      }

      id = R.id.userNameTextView;
      TextView userNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (userNameTextView == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; a root of another type throws
      // ClassCastException even when every child was found.
      return new ItemMomentBinding((LinearLayout) rootView, avatarImageView, commentButton,
          commentCountTextView, commentEditText, commentInputContainer, commentsContainer,
          contentTextView, imagesRecyclerView, likeButton, likeCountTextView, sendCommentButton,
          timeTextView, userNameTextView);
    }
    // getResourceName gives the full package:type/entry name of the failing id, so the message
    // names the missing view, for example one ending in id/likeButton when that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported by throwing instead of returning null, so a caller never receives
    // a binding with absent views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

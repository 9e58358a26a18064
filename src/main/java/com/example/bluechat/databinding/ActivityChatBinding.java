/*
 * Gives the chat screen its views as one object whose fields are all set before any caller can
 * reach it. Both inflate methods build the view tree from R.layout.activity_chat and pass its root
 * to bind. bind looks up each required ID under that root in a fixed order and calls the private
 * constructor only when every lookup succeeds. A missing view ends the call with a
 * NullPointerException that names its ID, so a caller gets either a complete binding or none.
 * getRoot returns the same root view that bind received.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * 聊天主界面的视图绑定类。
 * 作用：
 * 1. 以类型安全的方式访问布局中的各个视图，避免使用 findViewById。
 * 2. 由 ViewBinding 自动根据 `res/layout/activity_chat.xml` 生成。
 */
public final class ActivityChatBinding implements ViewBinding {
  /**
   * The view given to bind, stored as the type bind casts it to. getRoot returns it, and every
   * public field below refers to a view found under it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like every public field here, this is never null on a built instance, because bind throws
   * before it calls the constructor if any lookup returns null.
   */
  @NonNull
  public final LinearLayout actionAlbum;

  @NonNull
  public final LinearLayout actionAt;

  @NonNull
  public final LinearLayout actionCamera;

  @NonNull
  public final LinearLayout actionVideoCall;

  @NonNull
  public final LinearLayout actionVoiceCall;

  @NonNull
  public final FrameLayout emojiPanelContainer;

  @NonNull
  public final EditText etInput;

  @NonNull
  public final GridLayout glMoreActions;

  @NonNull
  public final ConstraintLayout inputPanel;

  @NonNull
  public final ImageView ivBack;

  /**
   * Typed as ShapeableImageView rather than ImageView, so the layout's view with this ID must be
   * that class or a subclass; otherwise the typed lookup in bind fails with a ClassCastException.
   */
  @NonNull
  public final ShapeableImageView ivChatAvatar;

  @NonNull
  public final ImageView ivEmoji;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final ImageView ivMoreAction;

  @NonNull
  public final ImageView ivPhoneCall;

  @NonNull
  public final ImageView ivReplyClose;

  @NonNull
  public final ImageView ivVideoCall;

  @NonNull
  public final ImageView ivVoice;

  @NonNull
  public final ConstraintLayout morePanel;

  @NonNull
  public final ConstraintLayout replyBar;

  /**
   * 消息列表控件。
   * 对应 `activity_chat.xml` 中 `RecyclerView` 的 `android:id="@+id/rvMessages"`。
   */
  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * Held only as a plain View, so only View methods, such as visibility or background, can be used
   * without a cast.
   */
  @NonNull
  public final View topBorder;

  @NonNull
  public final TextView tvHoldToTalk;

  @NonNull
  public final TextView tvOnlineStatus;

  @NonNull
  public final TextView tvReplyPreview;

  @NonNull
  public final TextView tvSend;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only path to an instance and each instance is built from views bind
   * has already checked. Each argument goes to the field of the same name.
   */
  private ActivityChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout actionAlbum, @NonNull LinearLayout actionAt,
      @NonNull LinearLayout actionCamera, @NonNull LinearLayout actionVideoCall,
      @NonNull LinearLayout actionVoiceCall, @NonNull FrameLayout emojiPanelContainer,
      @NonNull EditText etInput, @NonNull GridLayout glMoreActions,
      @NonNull ConstraintLayout inputPanel, @NonNull ImageView ivBack,
      @NonNull ShapeableImageView ivChatAvatar, @NonNull ImageView ivEmoji,
      @NonNull ImageView ivMore, @NonNull ImageView ivMoreAction, @NonNull ImageView ivPhoneCall,
      @NonNull ImageView ivReplyClose, @NonNull ImageView ivVideoCall, @NonNull ImageView ivVoice,
      @NonNull ConstraintLayout morePanel, @NonNull ConstraintLayout replyBar,
      @NonNull RecyclerView rvMessages, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull ConstraintLayout toolbar, @NonNull View topBorder, @NonNull TextView tvHoldToTalk,
      @NonNull TextView tvOnlineStatus, @NonNull TextView tvReplyPreview, @NonNull TextView tvSend,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.actionAlbum = actionAlbum;
    this.actionAt = actionAt;
    this.actionCamera = actionCamera;
    this.actionVideoCall = actionVideoCall;
    this.actionVoiceCall = actionVoiceCall;
    this.emojiPanelContainer = emojiPanelContainer;
    this.etInput = etInput;
    this.glMoreActions = glMoreActions;
    this.inputPanel = inputPanel;
    this.ivBack = ivBack;
    this.ivChatAvatar = ivChatAvatar;
    this.ivEmoji = ivEmoji;
    this.ivMore = ivMore;
    this.ivMoreAction = ivMoreAction;
    this.ivPhoneCall = ivPhoneCall;
    this.ivReplyClose = ivReplyClose;
    this.ivVideoCall = ivVideoCall;
    this.ivVoice = ivVoice;
    this.morePanel = morePanel;
    this.replyBar = replyBar;
    this.rvMessages = rvMessages;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.topBorder = topBorder;
    this.tvHoldToTalk = tvHoldToTalk;
    this.tvOnlineStatus = tvOnlineStatus;
    this.tvReplyPreview = tvReplyPreview;
    this.tvSend = tvSend;
    this.tvTitle = tvTitle;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers can use its methods
   * without a cast. It returns the very object bind was given.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With parent null and attachToParent false, the inflater has no container to build layout
   * params from, and the root stays detached until the caller adds it somewhere.
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates, attaches if asked, then binds. When attachToParent is true, parent must be non-null,
   * because addView is called on it directly.
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false while still giving the parent lets the parent shape the root's layout params.
    // Adding it separately below means bind always gets the inflated root, not the parent that
    // inflate returns when attachToRoot is true.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks every required ID under rootView before building anything, so no half-filled binding
   * can leave this method. It works on a root from either inflate method or one inflated
   * elsewhere, as long as that root is a ConstraintLayout holding all the listed IDs.
   */
  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // The first missing view ends the lookup; id then holds that view's ID.
    int id;
    // Each failed lookup breaks out of this labelled block to the error path below. Full success
    // returns from inside the block, so the code after it runs only when a view is missing.
    missingId: {
      id = R.id.actionAlbum;
      // ViewBindings.findChildViewById searches below rootView and returns null when no view there
      // has the ID.
      LinearLayout actionAlbum = ViewBindings.findChildViewById(rootView, id);
      if (actionAlbum == null) {
        break missingId;
      }

      id = R.id.actionAt;
      LinearLayout actionAt = ViewBindings.findChildViewById(rootView, id);
      if (actionAt == null) {
        break missingId;
      }

      id = R.id.actionCamera;
      LinearLayout actionCamera = ViewBindings.findChildViewById(rootView, id);
      if (actionCamera == null) {
        break missingId;
      }

      id = R.id.actionVideoCall;
      LinearLayout actionVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (actionVideoCall == null) {
        break missingId;
      }

      id = R.id.actionVoiceCall;
      LinearLayout actionVoiceCall = ViewBindings.findChildViewById(rootView, id);
      if (actionVoiceCall == null) {
        break missingId;
      }

      id = R.id.emojiPanelContainer;
      FrameLayout emojiPanelContainer = ViewBindings.findChildViewById(rootView, id);
      if (emojiPanelContainer == null) {
        break missingId;
      }

      id = R.id.etInput;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.glMoreActions;
      GridLayout glMoreActions = ViewBindings.findChildViewById(rootView, id);
      if (glMoreActions == null) {
        break missingId;
      }

      id = R.id.inputPanel;
      ConstraintLayout inputPanel = ViewBindings.findChildViewById(rootView, id);
      if (inputPanel == null) {
        break missingId;
      }

      // Lookup order decides which ID is reported. If both ivBack and tvTitle are absent, ivBack
      // fails first and is named in the exception, and tvTitle is never checked.
      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivChatAvatar;
      ShapeableImageView ivChatAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivChatAvatar == null) {
        break missingId;
      }

      id = R.id.ivEmoji;
      ImageView ivEmoji = ViewBindings.findChildViewById(rootView, id);
      if (ivEmoji == null) {
        break missingId;
      }

      id = R.id.ivMore;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.ivMoreAction;
      ImageView ivMoreAction = ViewBindings.findChildViewById(rootView, id);
      if (ivMoreAction == null) {
        break missingId;
      }

      id = R.id.ivPhoneCall;
      ImageView ivPhoneCall = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoneCall == null) {
        break missingId;
      }

      id = R.id.ivReplyClose;
      ImageView ivReplyClose = ViewBindings.findChildViewById(rootView, id);
      if (ivReplyClose == null) {
        break missingId;
      }

      id = R.id.ivVideoCall;
      ImageView ivVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoCall == null) {
        break missingId;
      }

      id = R.id.ivVoice;
      ImageView ivVoice = ViewBindings.findChildViewById(rootView, id);
      if (ivVoice == null) {
        break missingId;
      }

      id = R.id.morePanel;
      ConstraintLayout morePanel = ViewBindings.findChildViewById(rootView, id);
      if (morePanel == null) {
        break missingId;
      }

      id = R.id.replyBar;
      ConstraintLayout replyBar = ViewBindings.findChildViewById(rootView, id);
      if (replyBar == null) {
        break missingId;
      }

      id = R.id.rvMessages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.topBorder;
      View topBorder = ViewBindings.findChildViewById(rootView, id);
      if (topBorder == null) {
        break missingId;
      }

      id = R.id.tvHoldToTalk;
      TextView tvHoldToTalk = ViewBindings.findChildViewById(rootView, id);
      if (tvHoldToTalk == null) {
        break missingId;
      }

      id = R.id.tvOnlineStatus;
      TextView tvOnlineStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineStatus == null) {
        break missingId;
      }

      id = R.id.tvReplyPreview;
      TextView tvReplyPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyPreview == null) {
        break missingId;
      }

      id = R.id.tvSend;
      TextView tvSend = ViewBindings.findChildViewById(rootView, id);
      if (tvSend == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all 29 lookups succeed. The cast still throws ClassCastException if the
      // root is not a ConstraintLayout, even when every child was found.
      return new ActivityChatBinding((ConstraintLayout) rootView, actionAlbum, actionAt,
          actionCamera, actionVideoCall, actionVoiceCall, emojiPanelContainer, etInput,
          glMoreActions, inputPanel, ivBack, ivChatAvatar, ivEmoji, ivMore, ivMoreAction,
          ivPhoneCall, ivReplyClose, ivVideoCall, ivVoice, morePanel, replyBar, rvMessages,
          swipeRefresh, toolbar, topBorder, tvHoldToTalk, tvOnlineStatus, tvReplyPreview, tvSend,
          tvTitle);
    }
    // getResourceName returns the full package:type/entry form, so a missing etInput shows up as
    // <package>:id/etInput in the message. This local may share the block label's name because
    // Java keeps labels and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never need to null-check what bind or
    // either inflate method returns.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

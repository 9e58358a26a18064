/*
 * Looks up and holds typed references to the views of the activity_call layout, so calling code
 * can reach them without separate lookups. Either inflate overload turns the layout resource into
 * a view tree and hands its root to bind. bind finds all 38 required child views by id, in a fixed
 * order. It throws with the resource name of the first one it cannot find, and otherwise passes
 * the root and every view to the private constructor. The resulting object only stores those
 * references in final fields, and getRoot returns the same root that was bound.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import io.livekit.android.renderer.SurfaceViewRenderer;

/**
 * Instances can only be made through bind, since the constructor is private, so every instance has
 * passed bind's check that all required views exist.
 */
public final class ActivityCallBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, typed as ConstraintLayout so callers get that type
   * without casting.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field below is final and assigned once in the constructor from a lookup in
   * bind that was checked for null, so it can be used without null checks for the life of this
   * object.
   */
  @NonNull
  public final LinearLayout acceptContainer;

  @NonNull
  public final FrameLayout avatarContainer;

  @NonNull
  public final MaterialButton btnAccept;

  /**
   * Typed as FrameLayout rather than MaterialButton, so only FrameLayout and View methods are
   * reachable through it; the same holds for btnSpeaker.
   */
  @NonNull
  public final FrameLayout btnCamera;

  @NonNull
  public final MaterialButton btnHangup;

  @NonNull
  public final MaterialButton btnMute;

  @NonNull
  public final MaterialButton btnReject;

  @NonNull
  public final FrameLayout btnSpeaker;

  @NonNull
  public final MaterialButton btnSwitchCamera;

  @NonNull
  public final ConstraintLayout connectedContainer;

  @NonNull
  public final LinearLayout connectedTopBar;

  @NonNull
  public final LinearLayout inCallActions;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivBackConnected;

  @NonNull
  public final ImageView ivBackWaiting;

  @NonNull
  public final ImageView ivCameraToggle;

  @NonNull
  public final ImageView ivFullscreen;

  @NonNull
  public final ShapeableImageView ivInCallAvatar;

  @NonNull
  public final ImageView ivSpeakerToggle;

  @NonNull
  public final MaterialCardView localPreviewContainer;

  /**
   * localRenderer and remoteRenderer are LiveKit SurfaceViewRenderer instances; this class only
   * finds and stores them and does nothing to initialize or release them.
   */
  @NonNull
  public final SurfaceViewRenderer localRenderer;

  @NonNull
  public final ProgressBar pbConnecting;

  /**
   * pulseRing1 and pulseRing2 are bound as plain View, so only View methods are available on them
   * without a cast.
   */
  @NonNull
  public final View pulseRing1;

  @NonNull
  public final View pulseRing2;

  @NonNull
  public final SurfaceViewRenderer remoteRenderer;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvCallDuration;

  @NonNull
  public final TextView tvCameraToggle;

  @NonNull
  public final TextView tvConnectedName;

  @NonNull
  public final TextView tvInCallStatus;

  @NonNull
  public final TextView tvMuteToggle;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSpeakerToggle;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTopName;

  @NonNull
  public final ConstraintLayout videoLoadingOverlay;

  @NonNull
  public final LinearLayout waitingActions;

  @NonNull
  public final ConstraintLayout waitingContainer;

  /**
   * Parameter order must match the argument order in bind exactly; many parameters share a type
   * (several TextViews, MaterialButtons and FrameLayouts), so swapping two would still compile but
   * store each view in the other's field.
   */
  private ActivityCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout acceptContainer, @NonNull FrameLayout avatarContainer,
      @NonNull MaterialButton btnAccept, @NonNull FrameLayout btnCamera,
      @NonNull MaterialButton btnHangup, @NonNull MaterialButton btnMute,
      @NonNull MaterialButton btnReject, @NonNull FrameLayout btnSpeaker,
      @NonNull MaterialButton btnSwitchCamera, @NonNull ConstraintLayout connectedContainer,
      @NonNull LinearLayout connectedTopBar, @NonNull LinearLayout inCallActions,
      @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivBackConnected,
      @NonNull ImageView ivBackWaiting, @NonNull ImageView ivCameraToggle,
      @NonNull ImageView ivFullscreen, @NonNull ShapeableImageView ivInCallAvatar,
      @NonNull ImageView ivSpeakerToggle, @NonNull MaterialCardView localPreviewContainer,
      @NonNull SurfaceViewRenderer localRenderer, @NonNull ProgressBar pbConnecting,
      @NonNull View pulseRing1, @NonNull View pulseRing2, @NonNull SurfaceViewRenderer remoteRenderer,
      @NonNull LinearLayout topBar, @NonNull TextView tvCallDuration,
      @NonNull TextView tvCameraToggle, @NonNull TextView tvConnectedName,
      @NonNull TextView tvInCallStatus, @NonNull TextView tvMuteToggle, @NonNull TextView tvName,
      @NonNull TextView tvSpeakerToggle, @NonNull TextView tvStatus, @NonNull TextView tvTopName,
      @NonNull ConstraintLayout videoLoadingOverlay, @NonNull LinearLayout waitingActions,
      @NonNull ConstraintLayout waitingContainer) {
    this.rootView = rootView;
    this.acceptContainer = acceptContainer;
    this.avatarContainer = avatarContainer;
    this.btnAccept = btnAccept;
    this.btnCamera = btnCamera;
    this.btnHangup = btnHangup;
    this.btnMute = btnMute;
    this.btnReject = btnReject;
    this.btnSpeaker = btnSpeaker;
    this.btnSwitchCamera = btnSwitchCamera;
    this.connectedContainer = connectedContainer;
    this.connectedTopBar = connectedTopBar;
    this.inCallActions = inCallActions;
    this.ivAvatar = ivAvatar;
    this.ivBackConnected = ivBackConnected;
    this.ivBackWaiting = ivBackWaiting;
    this.ivCameraToggle = ivCameraToggle;
    this.ivFullscreen = ivFullscreen;
    this.ivInCallAvatar = ivInCallAvatar;
    this.ivSpeakerToggle = ivSpeakerToggle;
    this.localPreviewContainer = localPreviewContainer;
    this.localRenderer = localRenderer;
    this.pbConnecting = pbConnecting;
    this.pulseRing1 = pulseRing1;
    this.pulseRing2 = pulseRing2;
    this.remoteRenderer = remoteRenderer;
    this.topBar = topBar;
    this.tvCallDuration = tvCallDuration;
    this.tvCameraToggle = tvCameraToggle;
    this.tvConnectedName = tvConnectedName;
    this.tvInCallStatus = tvInCallStatus;
    this.tvMuteToggle = tvMuteToggle;
    this.tvName = tvName;
    this.tvSpeakerToggle = tvSpeakerToggle;
    this.tvStatus = tvStatus;
    this.tvTopName = tvTopName;
    this.videoLoadingOverlay = videoLoadingOverlay;
    this.waitingActions = waitingActions;
    this.waitingContainer = waitingContainer;
  }

  /**
   * Returns the ConstraintLayout that was passed to bind, the same instance on every call.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout parameters written on the root element in the XML are not
   * resolved against any container, and nothing is attached; the caller places getRoot itself.
   */
  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since it is dereferenced to add the
   * root; with attachToParent false, parent only supplies layout parameters for the inflated root.
   */
  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here so that LayoutInflater returns the inflated root rather than
    // parent, which is what bind needs; attaching is then done by hand just below.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind works on the inflated root, not on parent, so views with the same ids elsewhere in
    // parent are never matched.
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds the layout's ids, not only one produced by inflate.
   * Lookups run in the fixed order below and each must succeed. Example: if both btnMute and
   * tvStatus are absent, the checks stop at btnMute and the exception names btnMute's id, never
   * tvStatus.
   */
  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each failed lookup breaks out of this block past the return, leaving id set to the id just
    // tried; only a run where all 38 lookups succeed reaches the constructor.
    missingId: {
      id = R.id.acceptContainer;
      // findChildViewById searches the views under rootView, skipping rootView itself, and yields
      // null when no view has the id. The result type comes from the variable it is assigned to,
      // so a view of another class carrying this id throws ClassCastException on this line.
      LinearLayout acceptContainer = ViewBindings.findChildViewById(rootView, id);
      if (acceptContainer == null) {
        break missingId;
      }

      id = R.id.avatarContainer;
      FrameLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.btnAccept;
      MaterialButton btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnCamera;
      FrameLayout btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btnHangup;
      MaterialButton btnHangup = ViewBindings.findChildViewById(rootView, id);
      if (btnHangup == null) {
        break missingId;
      }

      id = R.id.btnMute;
      MaterialButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnReject;
      MaterialButton btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      id = R.id.btnSpeaker;
      FrameLayout btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      MaterialButton btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.connectedContainer;
      ConstraintLayout connectedContainer = ViewBindings.findChildViewById(rootView, id);
      if (connectedContainer == null) {
        break missingId;
      }

      id = R.id.connectedTopBar;
      LinearLayout connectedTopBar = ViewBindings.findChildViewById(rootView, id);
      if (connectedTopBar == null) {
        break missingId;
      }

      id = R.id.inCallActions;
      LinearLayout inCallActions = ViewBindings.findChildViewById(rootView, id);
      if (inCallActions == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivBackConnected;
      ImageView ivBackConnected = ViewBindings.findChildViewById(rootView, id);
      if (ivBackConnected == null) {
        break missingId;
      }

      id = R.id.ivBackWaiting;
      ImageView ivBackWaiting = ViewBindings.findChildViewById(rootView, id);
      if (ivBackWaiting == null) {
        break missingId;
      }

      id = R.id.ivCameraToggle;
      ImageView ivCameraToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivCameraToggle == null) {
        break missingId;
      }

      id = R.id.ivFullscreen;
      ImageView ivFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (ivFullscreen == null) {
        break missingId;
      }

      id = R.id.ivInCallAvatar;
      ShapeableImageView ivInCallAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivInCallAvatar == null) {
        break missingId;
      }

      id = R.id.ivSpeakerToggle;
      ImageView ivSpeakerToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivSpeakerToggle == null) {
        break missingId;
      }

      id = R.id.localPreviewContainer;
      MaterialCardView localPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (localPreviewContainer == null) {
        break missingId;
      }

      id = R.id.localRenderer;
      SurfaceViewRenderer localRenderer = ViewBindings.findChildViewById(rootView, id);
      if (localRenderer == null) {
        break missingId;
      }

      id = R.id.pbConnecting;
      ProgressBar pbConnecting = ViewBindings.findChildViewById(rootView, id);
      if (pbConnecting == null) {
        break missingId;
      }

      id = R.id.pulseRing1;
      View pulseRing1 = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing1 == null) {
        break missingId;
      }

      id = R.id.pulseRing2;
      View pulseRing2 = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing2 == null) {
        break missingId;
      }

      id = R.id.remoteRenderer;
      SurfaceViewRenderer remoteRenderer = ViewBindings.findChildViewById(rootView, id);
      if (remoteRenderer == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvCallDuration;
      TextView tvCallDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvCallDuration == null) {
        break missingId;
      }

      id = R.id.tvCameraToggle;
      TextView tvCameraToggle = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraToggle == null) {
        break missingId;
      }

      id = R.id.tvConnectedName;
      TextView tvConnectedName = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectedName == null) {
        break missingId;
      }

      id = R.id.tvInCallStatus;
      TextView tvInCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvInCallStatus == null) {
        break missingId;
      }

      id = R.id.tvMuteToggle;
      TextView tvMuteToggle = ViewBindings.findChildViewById(rootView, id);
      if (tvMuteToggle == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvSpeakerToggle;
      TextView tvSpeakerToggle = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeakerToggle == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTopName;
      TextView tvTopName = ViewBindings.findChildViewById(rootView, id);
      if (tvTopName == null) {
        break missingId;
      }

      id = R.id.videoLoadingOverlay;
      ConstraintLayout videoLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (videoLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.waitingActions;
      LinearLayout waitingActions = ViewBindings.findChildViewById(rootView, id);
      if (waitingActions == null) {
        break missingId;
      }

      id = R.id.waitingContainer;
      ConstraintLayout waitingContainer = ViewBindings.findChildViewById(rootView, id);
      if (waitingContainer == null) {
        break missingId;
      }

      // The cast is checked only at run time, so a root that is not a ConstraintLayout throws
      // ClassCastException here even after every child was found.
      return new ActivityCallBinding((ConstraintLayout) rootView, acceptContainer, avatarContainer,
          btnAccept, btnCamera, btnHangup, btnMute, btnReject, btnSpeaker, btnSwitchCamera,
          connectedContainer, connectedTopBar, inCallActions, ivAvatar, ivBackConnected,
          ivBackWaiting, ivCameraToggle, ivFullscreen, ivInCallAvatar, ivSpeakerToggle,
          localPreviewContainer, localRenderer, pbConnecting, pulseRing1, pulseRing2, remoteRenderer,
          topBar, tvCallDuration, tvCameraToggle, tvConnectedName, tvInCallStatus, tvMuteToggle,
          tvName, tvSpeakerToggle, tvStatus, tvTopName, videoLoadingOverlay, waitingActions,
          waitingContainer);
    }
    // getResourceName turns the numeric id back into its full name, of the form
    // package:type/entry, so the message shows which view is missing; it throws
    // Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

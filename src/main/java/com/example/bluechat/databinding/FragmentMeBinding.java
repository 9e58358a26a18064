/*
 * Holds typed references to the views of the fragment_me layout, so a screen can reach them
 * without repeated lookups. Either inflate overload builds the view tree and hands its root to
 * bind, which looks up every required child by ID and only then calls the private constructor. A
 * binding therefore never exists with a null field. Callers use getRoot() as the content view and
 * the public fields for the rows, switches and labels. The fields are final, so one binding stays
 * tied to one inflated view tree.
 */
package com.example.bluechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.bluechat.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Binds fragment_me with a ScrollView root; btnBlacklist, btnChangePassword, btnCheckUpdate, btnClearChat, btnLogout, btnUnlockSettings, ivAvatar, ivGenderIcon, layoutGender, layoutRegion, layoutSignature, rowCallAlertMode, rowNotificationSetup, switchBlockFriend, switchCallNotification, switchDoNotDisturb, switchNewMessage, tvCallAlertMode, tvCurrentVersion, tvGender, tvNickname, tvNotifSetupStatus, tvRegion, tvSignature, tvUserId must all be present.
 */
public final class FragmentMeBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot(), which narrows the ViewBinding return type to
   * ScrollView so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * bind fills each public field from the child with the matching R.id. The declared type must
   * match the view class in the XML, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final TextView btnBlacklist;

  @NonNull
  public final TextView btnChangePassword;

  /**
   * Despite its button-style name this is a LinearLayout, so click handling is attached to the row
   * container itself.
   */
  @NonNull
  public final LinearLayout btnCheckUpdate;

  @NonNull
  public final TextView btnClearChat;

  /**
   * The only MaterialButton in this binding; the other btn-prefixed fields are TextViews or a
   * LinearLayout.
   */
  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final TextView btnUnlockSettings;

  /**
   * A ShapeableImageView, so shape appearance such as rounding can be set on the avatar;
   * ivGenderIcon below is a plain ImageView.
   */
  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivGenderIcon;

  @NonNull
  public final LinearLayout layoutGender;

  @NonNull
  public final LinearLayout layoutRegion;

  @NonNull
  public final LinearLayout layoutSignature;

  @NonNull
  public final LinearLayout rowCallAlertMode;

  @NonNull
  public final LinearLayout rowNotificationSetup;

  @NonNull
  public final SwitchMaterial switchBlockFriend;

  @NonNull
  public final SwitchMaterial switchCallNotification;

  @NonNull
  public final SwitchMaterial switchDoNotDisturb;

  @NonNull
  public final SwitchMaterial switchNewMessage;

  @NonNull
  public final TextView tvCallAlertMode;

  @NonNull
  public final TextView tvCurrentVersion;

  @NonNull
  public final TextView tvGender;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvNotifSetupStatus;

  @NonNull
  public final TextView tvRegion;

  @NonNull
  public final TextView tvSignature;

  @NonNull
  public final TextView tvUserId;

  /**
   * Private so that only bind can create a binding, after it has checked every reference. The
   * argument order must match the order used in the constructor call at the end of bind.
   */
  private FragmentMeBinding(@NonNull ScrollView rootView, @NonNull TextView btnBlacklist, @NonNull TextView btnChangePassword, @NonNull LinearLayout btnCheckUpdate, @NonNull TextView btnClearChat, @NonNull MaterialButton btnLogout, @NonNull TextView btnUnlockSettings, @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivGenderIcon, @NonNull LinearLayout layoutGender, @NonNull LinearLayout layoutRegion, @NonNull LinearLayout layoutSignature, @NonNull LinearLayout rowCallAlertMode, @NonNull LinearLayout rowNotificationSetup, @NonNull SwitchMaterial switchBlockFriend, @NonNull SwitchMaterial switchCallNotification, @NonNull SwitchMaterial switchDoNotDisturb, @NonNull SwitchMaterial switchNewMessage, @NonNull TextView tvCallAlertMode, @NonNull TextView tvCurrentVersion, @NonNull TextView tvGender, @NonNull TextView tvNickname, @NonNull TextView tvNotifSetupStatus, @NonNull TextView tvRegion, @NonNull TextView tvSignature, @NonNull TextView tvUserId) {
    this.rootView = rootView;
    this.btnBlacklist = btnBlacklist;
    this.btnChangePassword = btnChangePassword;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnClearChat = btnClearChat;
    this.btnLogout = btnLogout;
    this.btnUnlockSettings = btnUnlockSettings;
    this.ivAvatar = ivAvatar;
    this.ivGenderIcon = ivGenderIcon;
    this.layoutGender = layoutGender;
    this.layoutRegion = layoutRegion;
    this.layoutSignature = layoutSignature;
    this.rowCallAlertMode = rowCallAlertMode;
    this.rowNotificationSetup = rowNotificationSetup;
    this.switchBlockFriend = switchBlockFriend;
    this.switchCallNotification = switchCallNotification;
    this.switchDoNotDisturb = switchDoNotDisturb;
    this.switchNewMessage = switchNewMessage;
    this.tvCallAlertMode = tvCallAlertMode;
    this.tvCurrentVersion = tvCurrentVersion;
    this.tvGender = tvGender;
    this.tvNickname = tvNickname;
    this.tvNotifSetupStatus = tvNotifSetupStatus;
    this.tvRegion = tvRegion;
    this.tvSignature = tvSignature;
    this.tvUserId = tvUserId;
  }

  /**
   * Returns the root that bind received, already cast to ScrollView when the binding was built.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root's layout_ attributes from the XML are
   * not resolved against any container.
   */
  @NonNull
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent is passed to inflate only to build correct layout parameters for the root.
   * Attaching happens separately, so bind always receives the inflated root rather than the
   * parent.
   */
  @NonNull
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_me, parent, false);
    // Adding after inflation keeps root as the layout's own ScrollView; attachToParent true needs
    // a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does all the view lookups, so a layout missing any required ID fails here with the
    // exception thrown at the end of bind.
    return bind(root);
  }

  /**
   * Also works on a view that is already inflated, provided it is the ScrollView root of
   * fragment_me. A root of any other class fails with ClassCastException at the constructor call.
   */
  @NonNull
  public static FragmentMeBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // The labeled block lets each failed lookup jump past the constructor call to the error path.
    // At that point id still holds the ID that was being looked up.
    missingId: {
      // Lookups run in field order. For example, a layout lacking both btnClearChat and tvUserId
      // reports btnClearChat, because it is checked first.
      id = R.id.btnBlacklist;
      TextView btnBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (btnBlacklist == null) {
        break missingId;
      }

      id = R.id.btnChangePassword;
      TextView btnChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePassword == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      LinearLayout btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnClearChat;
      TextView btnClearChat = ViewBindings.findChildViewById(rootView, id);
      if (btnClearChat == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnUnlockSettings;
      TextView btnUnlockSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlockSettings == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivGenderIcon;
      ImageView ivGenderIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivGenderIcon == null) {
        break missingId;
      }

      id = R.id.layoutGender;
      LinearLayout layoutGender = ViewBindings.findChildViewById(rootView, id);
      if (layoutGender == null) {
        break missingId;
      }

      id = R.id.layoutRegion;
      LinearLayout layoutRegion = ViewBindings.findChildViewById(rootView, id);
      if (layoutRegion == null) {
        break missingId;
      }

      id = R.id.layoutSignature;
      LinearLayout layoutSignature = ViewBindings.findChildViewById(rootView, id);
      if (layoutSignature == null) {
        break missingId;
      }

      id = R.id.rowCallAlertMode;
      LinearLayout rowCallAlertMode = ViewBindings.findChildViewById(rootView, id);
      if (rowCallAlertMode == null) {
        break missingId;
      }

      id = R.id.rowNotificationSetup;
      LinearLayout rowNotificationSetup = ViewBindings.findChildViewById(rootView, id);
      if (rowNotificationSetup == null) {
        break missingId;
      }

      id = R.id.switchBlockFriend;
      SwitchMaterial switchBlockFriend = ViewBindings.findChildViewById(rootView, id);
      if (switchBlockFriend == null) {
        break missingId;
      }

      id = R.id.switchCallNotification;
      SwitchMaterial switchCallNotification = ViewBindings.findChildViewById(rootView, id);
      if (switchCallNotification == null) {
        break missingId;
      }

      id = R.id.switchDoNotDisturb;
      SwitchMaterial switchDoNotDisturb = ViewBindings.findChildViewById(rootView, id);
      if (switchDoNotDisturb == null) {
        break missingId;
      }

      id = R.id.switchNewMessage;
      SwitchMaterial switchNewMessage = ViewBindings.findChildViewById(rootView, id);
      if (switchNewMessage == null) {
        break missingId;
      }

      id = R.id.tvCallAlertMode;
      TextView tvCallAlertMode = ViewBindings.findChildViewById(rootView, id);
      if (tvCallAlertMode == null) {
        break missingId;
      }

      id = R.id.tvCurrentVersion;
      TextView tvCurrentVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentVersion == null) {
        break missingId;
      }

      id = R.id.tvGender;
      TextView tvGender = ViewBindings.findChildViewById(rootView, id);
      if (tvGender == null) {
        break missingId;
      }

      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvNotifSetupStatus;
      TextView tvNotifSetupStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNotifSetupStatus == null) {
        break missingId;
      }

      id = R.id.tvRegion;
      TextView tvRegion = ViewBindings.findChildViewById(rootView, id);
      if (tvRegion == null) {
        break missingId;
      }

      id = R.id.tvSignature;
      TextView tvSignature = ViewBindings.findChildViewById(rootView, id);
      if (tvSignature == null) {
        break missingId;
      }

      id = R.id.tvUserId;
      TextView tvUserId = ViewBindings.findChildViewById(rootView, id);
      if (tvUserId == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null, so no constructor argument is
      // null.
      return new FragmentMeBinding((ScrollView) rootView, btnBlacklist, btnChangePassword, btnCheckUpdate, btnClearChat, btnLogout, btnUnlockSettings, ivAvatar, ivGenderIcon, layoutGender, layoutRegion, layoutSignature, rowCallAlertMode, rowNotificationSetup, switchBlockFriend, switchCallNotification, switchDoNotDisturb, switchNewMessage, tvCallAlertMode, tvCurrentVersion, tvGender, tvNickname, tvNotifSetupStatus, tvRegion, tvSignature, tvUserId);
    }
    // getResourceName gives the full package:type/entry name of the failing ID, so the message
    // points at the exact view. It runs only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is returned. The exception propagates out of bind and out of either
    // inflate overload.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

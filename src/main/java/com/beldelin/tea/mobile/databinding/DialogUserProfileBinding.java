/*
 * Wraps the inflated user profile dialog and exposes seven children as final fields: an ImageView,
 * two Buttons and four TextViews. The inflate overloads build the tree from
 * R.layout.dialog_user_profile and send the root to bind. bind looks up each child in a fixed
 * order and throws on the first one missing. Only after all seven are found does it call the
 * private constructor, so every field of an instance holds a view.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class DialogUserProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The image view and the letter text view are separate fields; this class only stores both and
   * sets neither one.
   */
  @NonNull
  public final ImageView upAvatarImg;

  @NonNull
  public final TextView upAvatarLetter;

  @NonNull
  public final TextView upClose;

  @NonNull
  public final Button upFollowBtn;

  @NonNull
  public final Button upMsgBtn;

  @NonNull
  public final TextView upName;

  @NonNull
  public final TextView upStats;

  private DialogUserProfileBinding(@NonNull LinearLayout rootView, @NonNull ImageView upAvatarImg,
      @NonNull TextView upAvatarLetter, @NonNull TextView upClose, @NonNull Button upFollowBtn,
      @NonNull Button upMsgBtn, @NonNull TextView upName, @NonNull TextView upStats) {
    this.rootView = rootView;
    this.upAvatarImg = upAvatarImg;
    this.upAvatarLetter = upAvatarLetter;
    this.upClose = upClose;
    this.upFollowBtn = upFollowBtn;
    this.upMsgBtn = upMsgBtn;
    this.upName = upName;
    this.upStats = upStats;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and false, so the root stays
    // detached and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is split from inflating so the parent can supply layout params without being
    // attached; a null parent with attachToParent true makes addView throw.
    View root = inflater.inflate(R.layout.dialog_user_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUserProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the lookup in progress, so the exception names the first missing child. For
    // example, a missing upFollowBtn leaves id equal to R.id.upFollowBtn, and upMsgBtn, upName and
    // upStats are never searched for.
    missingId: {
      id = R.id.upAvatarImg;
      ImageView upAvatarImg = ViewBindings.findChildViewById(rootView, id);
      if (upAvatarImg == null) {
        break missingId;
      }

      id = R.id.upAvatarLetter;
      TextView upAvatarLetter = ViewBindings.findChildViewById(rootView, id);
      if (upAvatarLetter == null) {
        break missingId;
      }

      id = R.id.upClose;
      TextView upClose = ViewBindings.findChildViewById(rootView, id);
      if (upClose == null) {
        break missingId;
      }

      id = R.id.upFollowBtn;
      Button upFollowBtn = ViewBindings.findChildViewById(rootView, id);
      if (upFollowBtn == null) {
        break missingId;
      }

      id = R.id.upMsgBtn;
      Button upMsgBtn = ViewBindings.findChildViewById(rootView, id);
      if (upMsgBtn == null) {
        break missingId;
      }

      id = R.id.upName;
      TextView upName = ViewBindings.findChildViewById(rootView, id);
      if (upName == null) {
        break missingId;
      }

      id = R.id.upStats;
      TextView upStats = ViewBindings.findChildViewById(rootView, id);
      if (upStats == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only here, after all seven lookups have succeeded.
      return new DialogUserProfileBinding((LinearLayout) rootView, upAvatarImg, upAvatarLetter,
          upClose, upFollowBtn, upMsgBtn, upName, upStats);
    }
    // Only a break reaches this point; the String shares the label's name, which Java allows
    // because labels live in their own namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_convo layout: inflate builds the view tree and hands its root to bind, which
 * looks up five required children by id and wraps them with the LinearLayout root in one object
 * with final fields. Callers that already hold an inflated view call bind directly. Either way, a
 * missing child ends in an exception rather than a null field.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.beldelin.tea.mobile.fix.R;

public final class ItemConvoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView imgAvatar;

  @NonNull
  public final TextView tvAvatarLetter;

  @NonNull
  public final TextView tvConvoName;

  @NonNull
  public final TextView tvConvoPreview;

  @NonNull
  public final TextView tvConvoTime;

  private ItemConvoBinding(@NonNull LinearLayout rootView, @NonNull ShapeableImageView imgAvatar,
      @NonNull TextView tvAvatarLetter, @NonNull TextView tvConvoName,
      @NonNull TextView tvConvoPreview, @NonNull TextView tvConvoTime) {
    this.rootView = rootView;
    this.imgAvatar = imgAvatar;
    this.tvAvatarLetter = tvAvatarLetter;
    this.tvConvoName = tvConvoName;
    this.tvConvoPreview = tvConvoPreview;
    this.tvConvoTime = tvConvoTime;
  }

  /**
   * Returns the same root on every call, typed as LinearLayout so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConvoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params to the inflater, which is told not to attach. addView
   * does the attaching, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ItemConvoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_convo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ids are tried in field order, and only the first absent one is reported. For example, with
   * tvConvoName and tvConvoTime both absent, the message names tvConvoName. The root itself must
   * be a LinearLayout or the cast throws ClassCastException.
   */
  @NonNull
  public static ItemConvoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.imgAvatar;
      ShapeableImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
        break missingId;
      }

      id = R.id.tvAvatarLetter;
      TextView tvAvatarLetter = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarLetter == null) {
        break missingId;
      }

      id = R.id.tvConvoName;
      TextView tvConvoName = ViewBindings.findChildViewById(rootView, id);
      if (tvConvoName == null) {
        break missingId;
      }

      id = R.id.tvConvoPreview;
      TextView tvConvoPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvConvoPreview == null) {
        break missingId;
      }

      id = R.id.tvConvoTime;
      TextView tvConvoTime = ViewBindings.findChildViewById(rootView, id);
      if (tvConvoTime == null) {
        break missingId;
      }

      return new ItemConvoBinding((LinearLayout) rootView, imgAvatar, tvAvatarLetter, tvConvoName,
          tvConvoPreview, tvConvoTime);
    }
    // getResourceName gives the id's package:type/entry name, so the message names the view rather
    // than a bare int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

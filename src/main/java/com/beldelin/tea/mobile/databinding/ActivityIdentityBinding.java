/*
 * Gives typed access to the views of the activity_identity layout: one text field for input, text
 * views for output and status, and three buttons. Both inflate methods build the tree and delegate
 * to bind. bind checks each id in order and throws, naming the first one that is absent, so any
 * binding it returns has every field set.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

/**
 * Instances come only from bind; every reference is final, and the root must be a LinearLayout.
 */
public final class ActivityIdentityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView idBack;

  @NonNull
  public final Button idCopyBtn;

  @NonNull
  public final Button idCreateBtn;

  /**
   * idMnemonic is the only EditText bound here; idMnemonicOut is a plain TextView.
   */
  @NonNull
  public final EditText idMnemonic;

  @NonNull
  public final TextView idMnemonicOut;

  @NonNull
  public final TextView idMsg;

  @NonNull
  public final TextView idStatus;

  @NonNull
  public final Button idVerifyBtn;

  private ActivityIdentityBinding(@NonNull LinearLayout rootView, @NonNull TextView idBack,
      @NonNull Button idCopyBtn, @NonNull Button idCreateBtn, @NonNull EditText idMnemonic,
      @NonNull TextView idMnemonicOut, @NonNull TextView idMsg, @NonNull TextView idStatus,
      @NonNull Button idVerifyBtn) {
    this.rootView = rootView;
    this.idBack = idBack;
    this.idCopyBtn = idCopyBtn;
    this.idCreateBtn = idCreateBtn;
    this.idMnemonic = idMnemonic;
    this.idMnemonicOut = idMnemonicOut;
    this.idMsg = idMsg;
    this.idStatus = idStatus;
    this.idVerifyBtn = idVerifyBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIdentityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIdentityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachment off so the return value is the layout's root rather than parent;
    // attachment, when requested, follows through addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_identity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIdentityBinding bind(@NonNull View rootView) {
    int id;
    // A null from any lookup breaks out to the throw with id still set to that lookup's id; a
    // layout without idMsg fails after idMnemonicOut is found, and the message names id/idMsg.
    missingId: {
      id = R.id.idBack;
      TextView idBack = ViewBindings.findChildViewById(rootView, id);
      if (idBack == null) {
        break missingId;
      }

      id = R.id.idCopyBtn;
      Button idCopyBtn = ViewBindings.findChildViewById(rootView, id);
      if (idCopyBtn == null) {
        break missingId;
      }

      id = R.id.idCreateBtn;
      Button idCreateBtn = ViewBindings.findChildViewById(rootView, id);
      if (idCreateBtn == null) {
        break missingId;
      }

      id = R.id.idMnemonic;
      EditText idMnemonic = ViewBindings.findChildViewById(rootView, id);
      if (idMnemonic == null) {
        break missingId;
      }

      id = R.id.idMnemonicOut;
      TextView idMnemonicOut = ViewBindings.findChildViewById(rootView, id);
      if (idMnemonicOut == null) {
        break missingId;
      }

      id = R.id.idMsg;
      TextView idMsg = ViewBindings.findChildViewById(rootView, id);
      if (idMsg == null) {
        break missingId;
      }

      id = R.id.idStatus;
      TextView idStatus = ViewBindings.findChildViewById(rootView, id);
      if (idStatus == null) {
        break missingId;
      }

      id = R.id.idVerifyBtn;
      Button idVerifyBtn = ViewBindings.findChildViewById(rootView, id);
      if (idVerifyBtn == null) {
        break missingId;
      }

      // The argument order must match the constructor's, since several arguments share the
      // TextView and Button types.
      return new ActivityIdentityBinding((LinearLayout) rootView, idBack, idCopyBtn, idCreateBtn,
          idMnemonic, idMnemonicOut, idMsg, idStatus, idVerifyBtn);
    }
    // Maps the int id back to its resource name so the message identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

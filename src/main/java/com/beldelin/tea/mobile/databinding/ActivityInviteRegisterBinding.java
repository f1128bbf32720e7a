/*
 * Binds the activity_invite_register layout to typed references: the LinearLayout root plus nine
 * children, a mix of TextView, EditText and Button. inflate produces the view tree and passes it
 * to bind. bind resolves every child by id, and the private constructor stores them in final
 * fields, so a binding cannot be built with a child missing and its references never change
 * afterwards.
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

public final class ActivityInviteRegisterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView irBack;

  @NonNull
  public final TextView irCode;

  @NonNull
  public final EditText irCode2;

  @NonNull
  public final TextView irInviter;

  @NonNull
  public final EditText irPhone;

  @NonNull
  public final EditText irPwd;

  @NonNull
  public final Button irRegister;

  @NonNull
  public final Button irSendCode;

  @NonNull
  public final TextView irTip;

  /**
   * Private, and called only from bind, which keeps the non-null guarantee on every field.
   */
  private ActivityInviteRegisterBinding(@NonNull LinearLayout rootView, @NonNull TextView irBack,
      @NonNull TextView irCode, @NonNull EditText irCode2, @NonNull TextView irInviter,
      @NonNull EditText irPhone, @NonNull EditText irPwd, @NonNull Button irRegister,
      @NonNull Button irSendCode, @NonNull TextView irTip) {
    this.rootView = rootView;
    this.irBack = irBack;
    this.irCode = irCode;
    this.irCode2 = irCode2;
    this.irInviter = irInviter;
    this.irPhone = irPhone;
    this.irPwd = irPwd;
    this.irRegister = irRegister;
    this.irSendCode = irSendCode;
    this.irTip = irTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout parameters from a container and stays
   * detached.
   */
  @NonNull
  public static ActivityInviteRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInviteRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_invite_register, parent, false);
    // When true, parent must not be null; addView attaches the new root as its last child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInviteRegisterBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the one that was not found.
    int id;
    // Each step first stores the id it is about to search for, so when a lookup returns null the
    // id left behind is the one named in the exception.
    missingId: {
      id = R.id.irBack;
      TextView irBack = ViewBindings.findChildViewById(rootView, id);
      if (irBack == null) {
        break missingId;
      }

      id = R.id.irCode;
      TextView irCode = ViewBindings.findChildViewById(rootView, id);
      if (irCode == null) {
        break missingId;
      }

      // irCode2 is an EditText while irCode above is a TextView; the generic lookup is cast to the
      // type of the local it is assigned to, so a child of another class fails with
      // ClassCastException here.
      id = R.id.irCode2;
      EditText irCode2 = ViewBindings.findChildViewById(rootView, id);
      if (irCode2 == null) {
        break missingId;
      }

      id = R.id.irInviter;
      TextView irInviter = ViewBindings.findChildViewById(rootView, id);
      if (irInviter == null) {
        break missingId;
      }

      id = R.id.irPhone;
      EditText irPhone = ViewBindings.findChildViewById(rootView, id);
      if (irPhone == null) {
        break missingId;
      }

      id = R.id.irPwd;
      EditText irPwd = ViewBindings.findChildViewById(rootView, id);
      if (irPwd == null) {
        break missingId;
      }

      id = R.id.irRegister;
      Button irRegister = ViewBindings.findChildViewById(rootView, id);
      if (irRegister == null) {
        break missingId;
      }

      id = R.id.irSendCode;
      Button irSendCode = ViewBindings.findChildViewById(rootView, id);
      if (irSendCode == null) {
        break missingId;
      }

      id = R.id.irTip;
      TextView irTip = ViewBindings.findChildViewById(rootView, id);
      if (irTip == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order; several share a type, so two
      // TextViews or two EditTexts in swapped positions would still compile.
      return new ActivityInviteRegisterBinding((LinearLayout) rootView, irBack, irCode, irCode2,
          irInviter, irPhone, irPwd, irRegister, irSendCode, irTip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

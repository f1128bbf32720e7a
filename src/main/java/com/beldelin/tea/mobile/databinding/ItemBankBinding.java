/*
 * Wraps one inflated list row from R.layout.item_bank and exposes its two TextViews, bkAct and
 * bkName, as final fields. Both inflate overloads pass the root to bind, which finds both children
 * and throws if either is missing.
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

import com.beldelin.tea.mobile.fix.R;

public final class ItemBankBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bkAct;

  @NonNull
  public final TextView bkName;

  private ItemBankBinding(@NonNull LinearLayout rootView, @NonNull TextView bkAct,
      @NonNull TextView bkName) {
    this.rootView = rootView;
    this.bkAct = bkAct;
    this.bkName = bkName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBankBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout params; attaching with a null
    // parent would make addView throw.
    View root = inflater.inflate(R.layout.item_bank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBankBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // bkAct is checked first, so if both children are missing the message names bkAct and bkName
    // is never looked up.
    missingId: {
      id = R.id.bkAct;
      TextView bkAct = ViewBindings.findChildViewById(rootView, id);
      if (bkAct == null) {
        break missingId;
      }

      id = R.id.bkName;
      TextView bkName = ViewBindings.findChildViewById(rootView, id);
      if (bkName == null) {
        break missingId;
      }

      return new ItemBankBinding((LinearLayout) rootView, bkAct, bkName);
    }
    // The failure is an unchecked NullPointerException whose message holds the resource name of
    // the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

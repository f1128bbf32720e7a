/*
 * Wraps one inflated row from R.layout.item_chain and exposes five TextViews, chAmt, chFrom,
 * chHead, chTo and chType, as final fields. Either inflate overload passes the root to bind. bind
 * looks the five children up in alphabetical order and throws at the first one absent. It builds
 * an instance only once every child is found, so no field is null.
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

public final class ItemChainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chAmt;

  @NonNull
  public final TextView chFrom;

  @NonNull
  public final TextView chHead;

  @NonNull
  public final TextView chTo;

  @NonNull
  public final TextView chType;

  private ItemChainBinding(@NonNull LinearLayout rootView, @NonNull TextView chAmt,
      @NonNull TextView chFrom, @NonNull TextView chHead, @NonNull TextView chTo,
      @NonNull TextView chType) {
    this.rootView = rootView;
    this.chAmt = chAmt;
    this.chFrom = chFrom;
    this.chHead = chHead;
    this.chTo = chTo;
    this.chType = chType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row is returned detached and its root layout attributes are not
    // turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false, and the root is added afterwards only if requested, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_chain, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so a break reports the first gap. If chHead and chTo are both
    // missing, only chHead appears in the message.
    missingId: {
      id = R.id.chAmt;
      TextView chAmt = ViewBindings.findChildViewById(rootView, id);
      if (chAmt == null) {
        break missingId;
      }

      id = R.id.chFrom;
      TextView chFrom = ViewBindings.findChildViewById(rootView, id);
      if (chFrom == null) {
        break missingId;
      }

      id = R.id.chHead;
      TextView chHead = ViewBindings.findChildViewById(rootView, id);
      if (chHead == null) {
        break missingId;
      }

      id = R.id.chTo;
      TextView chTo = ViewBindings.findChildViewById(rootView, id);
      if (chTo == null) {
        break missingId;
      }

      id = R.id.chType;
      TextView chType = ViewBindings.findChildViewById(rootView, id);
      if (chType == null) {
        break missingId;
      }

      return new ItemChainBinding((LinearLayout) rootView, chAmt, chFrom, chHead, chTo, chType);
    }
    // The String may share the block label's name because Java keeps labels apart from local
    // variables.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps one inflated row from R.layout.item_cashwallet and exposes three TextViews, cwMain, cwSub
 * and cwTime, as final fields. Both inflate overloads hand the root to bind. bind finds the three
 * children in order, throws on the first missing one, and only then calls the private constructor.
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

public final class ItemCashwalletBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cwMain;

  @NonNull
  public final TextView cwSub;

  @NonNull
  public final TextView cwTime;

  private ItemCashwalletBinding(@NonNull LinearLayout rootView, @NonNull TextView cwMain,
      @NonNull TextView cwSub, @NonNull TextView cwTime) {
    this.rootView = rootView;
    this.cwMain = cwMain;
    this.cwSub = cwSub;
    this.cwTime = cwTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCashwalletBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout attributes are not applied as layout params and the
    // row is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCashwalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching is done by hand below and needs parent to
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_cashwallet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCashwalletBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With cwSub missing, cwMain has been found but is discarded, id equals R.id.cwSub, and cwTime
    // is never looked up.
    missingId: {
      id = R.id.cwMain;
      TextView cwMain = ViewBindings.findChildViewById(rootView, id);
      if (cwMain == null) {
        break missingId;
      }

      id = R.id.cwSub;
      TextView cwSub = ViewBindings.findChildViewById(rootView, id);
      if (cwSub == null) {
        break missingId;
      }

      id = R.id.cwTime;
      TextView cwTime = ViewBindings.findChildViewById(rootView, id);
      if (cwTime == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; a root that is not a LinearLayout then fails
      // with ClassCastException.
      return new ItemCashwalletBinding((LinearLayout) rootView, cwMain, cwSub, cwTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_ticket layout: a LinearLayout root with five required TextView children. inflate
 * creates the tree and hands it to bind, which finds each child by id in a fixed order. It returns
 * final references to all of them, or throws naming the first child it could not find.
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

public final class ItemTicketBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tkAmt;

  @NonNull
  public final TextView tkCode;

  @NonNull
  public final TextView tkName;

  @NonNull
  public final TextView tkStatus;

  @NonNull
  public final TextView tkTime;

  /**
   * Private constructor: only bind creates instances, after checking every argument is non-null.
   */
  private ItemTicketBinding(@NonNull LinearLayout rootView, @NonNull TextView tkAmt,
      @NonNull TextView tkCode, @NonNull TextView tkName, @NonNull TextView tkStatus,
      @NonNull TextView tkTime) {
    this.rootView = rootView;
    this.tkAmt = tkAmt;
    this.tkCode = tkCode;
    this.tkName = tkName;
    this.tkStatus = tkStatus;
    this.tkTime = tkTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTicketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching happens in addView below, so
    // attachToParent true requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_ticket, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTicketBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Order is tkAmt, tkCode, tkName, tkStatus, tkTime. If tkCode and tkTime are both absent,
    // tkAmt is found, the tkCode lookup fails, and the exception names tkCode.
    missingId: {
      id = R.id.tkAmt;
      TextView tkAmt = ViewBindings.findChildViewById(rootView, id);
      if (tkAmt == null) {
        break missingId;
      }

      id = R.id.tkCode;
      TextView tkCode = ViewBindings.findChildViewById(rootView, id);
      if (tkCode == null) {
        break missingId;
      }

      id = R.id.tkName;
      TextView tkName = ViewBindings.findChildViewById(rootView, id);
      if (tkName == null) {
        break missingId;
      }

      id = R.id.tkStatus;
      TextView tkStatus = ViewBindings.findChildViewById(rootView, id);
      if (tkStatus == null) {
        break missingId;
      }

      id = R.id.tkTime;
      TextView tkTime = ViewBindings.findChildViewById(rootView, id);
      if (tkTime == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the inflated root is not a LinearLayout.
      return new ItemTicketBinding((LinearLayout) rootView, tkAmt, tkCode, tkName, tkStatus, tkTime);
    }
    // id still holds the failing lookup's value when control arrives here from a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

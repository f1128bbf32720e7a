/*
 * Binds the activity_exchange layout to typed fields: one EditText, six TextViews and two Buttons.
 * inflate builds the view tree and passes its root to bind. bind looks up all nine views by ID and
 * hands them to the private constructor. A binding is returned only when every view is found;
 * otherwise bind throws, naming the missing ID. getRoot gives the LinearLayout that holds them.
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

public final class ActivityExchangeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText exAmt;

  @NonNull
  public final TextView exBack;

  @NonNull
  public final TextView exBal;

  @NonNull
  public final TextView exBurned;

  @NonNull
  public final TextView exMsg;

  @NonNull
  public final TextView exRate;

  @NonNull
  public final TextView exRule;

  @NonNull
  public final Button exToChapiao;

  @NonNull
  public final Button exToGongfen;

  /**
   * Only bind calls this, and only with views it has already checked for null, so each public
   * field is non-null for the binding's life.
   */
  private ActivityExchangeBinding(@NonNull LinearLayout rootView, @NonNull EditText exAmt,
      @NonNull TextView exBack, @NonNull TextView exBal, @NonNull TextView exBurned,
      @NonNull TextView exMsg, @NonNull TextView exRate, @NonNull TextView exRule,
      @NonNull Button exToChapiao, @NonNull Button exToGongfen) {
    this.rootView = rootView;
    this.exAmt = exAmt;
    this.exBack = exBack;
    this.exBal = exBal;
    this.exBurned = exBurned;
    this.exMsg = exMsg;
    this.exRate = exRate;
    this.exRule = exRule;
    this.exToChapiao = exToChapiao;
    this.exToGongfen = exToGongfen;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExchangeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attach; the caller adds the returned root where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExchangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attachToParent decides whether the root is
    // added to it. Passing true with a null parent fails on addView.
    View root = inflater.inflate(R.layout.activity_exchange, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExchangeBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      // Lookups run in field order, from exAmt to exToGongfen, and that order decides which ID is
      // reported.
      id = R.id.exAmt;
      // The result type comes from the declared variable, so the view with this ID must be an
      // EditText.
      EditText exAmt = ViewBindings.findChildViewById(rootView, id);
      if (exAmt == null) {
        break missingId;
      }

      id = R.id.exBack;
      TextView exBack = ViewBindings.findChildViewById(rootView, id);
      if (exBack == null) {
        break missingId;
      }

      id = R.id.exBal;
      TextView exBal = ViewBindings.findChildViewById(rootView, id);
      if (exBal == null) {
        break missingId;
      }

      id = R.id.exBurned;
      TextView exBurned = ViewBindings.findChildViewById(rootView, id);
      if (exBurned == null) {
        break missingId;
      }

      id = R.id.exMsg;
      TextView exMsg = ViewBindings.findChildViewById(rootView, id);
      if (exMsg == null) {
        break missingId;
      }

      id = R.id.exRate;
      TextView exRate = ViewBindings.findChildViewById(rootView, id);
      if (exRate == null) {
        break missingId;
      }

      id = R.id.exRule;
      TextView exRule = ViewBindings.findChildViewById(rootView, id);
      if (exRule == null) {
        break missingId;
      }

      id = R.id.exToChapiao;
      // Declared as Button, so the views under exToChapiao and exToGongfen must be Buttons.
      Button exToChapiao = ViewBindings.findChildViewById(rootView, id);
      if (exToChapiao == null) {
        break missingId;
      }

      id = R.id.exToGongfen;
      Button exToGongfen = ViewBindings.findChildViewById(rootView, id);
      if (exToGongfen == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout with another root type throws
      // ClassCastException here.
      return new ActivityExchangeBinding((LinearLayout) rootView, exAmt, exBack, exBal, exBurned,
          exMsg, exRate, exRule, exToChapiao, exToGongfen);
    }
    // Only a break reaches here, so id is the ID that failed. If exRate and exToGongfen are both
    // missing, exRate is reported because its lookup runs first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the activity_paypass layout, which has two EditText
 * fields, a Button and several TextViews. inflate builds the tree and passes its root to bind.
 * bind finds each child by ID and constructs the holder only after all of them are found. A
 * missing child makes bind throw with that child's resource name.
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

public final class ActivityPaypassBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ppBack;

  @NonNull
  public final Button ppBtn;

  @NonNull
  public final TextView ppHint;

  @NonNull
  public final TextView ppMsg;

  @NonNull
  public final EditText ppNew;

  @NonNull
  public final EditText ppOld;

  /**
   * Reached only from bind, after each view has been checked for null.
   */
  private ActivityPaypassBinding(@NonNull LinearLayout rootView, @NonNull TextView ppBack,
      @NonNull Button ppBtn, @NonNull TextView ppHint, @NonNull TextView ppMsg,
      @NonNull EditText ppNew, @NonNull EditText ppOld) {
    this.rootView = rootView;
    this.ppBack = ppBack;
    this.ppBtn = ppBtn;
    this.ppHint = ppHint;
    this.ppMsg = ppMsg;
    this.ppNew = ppNew;
    this.ppOld = ppOld;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the root is neither attached nor given layout params
   * from a parent.
   */
  @NonNull
  public static ActivityPaypassBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaypassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand below rather than passed here, so the returned view is
    // always the layout root and never parent.
    View root = inflater.inflate(R.layout.activity_paypass, parent, false);
    // parent must not be null when this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaypassBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is updated before each lookup, so a break leaves it pointing at the view that was
    // missing; for example, if ppMsg is absent, ppBack, ppBtn and ppHint are found and the error
    // names ppMsg.
    missingId: {
      id = R.id.ppBack;
      TextView ppBack = ViewBindings.findChildViewById(rootView, id);
      if (ppBack == null) {
        break missingId;
      }

      id = R.id.ppBtn;
      Button ppBtn = ViewBindings.findChildViewById(rootView, id);
      if (ppBtn == null) {
        break missingId;
      }

      id = R.id.ppHint;
      TextView ppHint = ViewBindings.findChildViewById(rootView, id);
      if (ppHint == null) {
        break missingId;
      }

      id = R.id.ppMsg;
      TextView ppMsg = ViewBindings.findChildViewById(rootView, id);
      if (ppMsg == null) {
        break missingId;
      }

      id = R.id.ppNew;
      EditText ppNew = ViewBindings.findChildViewById(rootView, id);
      if (ppNew == null) {
        break missingId;
      }

      id = R.id.ppOld;
      EditText ppOld = ViewBindings.findChildViewById(rootView, id);
      if (ppOld == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, otherwise this cast throws ClassCastException.
      return new ActivityPaypassBinding((LinearLayout) rootView, ppBack, ppBtn, ppHint, ppMsg,
          ppNew, ppOld);
    }
    // Converts the leftover id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

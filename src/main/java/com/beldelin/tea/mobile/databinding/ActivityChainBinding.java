/*
 * Binds the activity_chain layout to typed fields. inflate builds the view tree and hands its root
 * to bind, which finds four TextViews and one RecyclerView by ID and passes them to the private
 * constructor. bind throws rather than return a binding with a missing view.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class ActivityChainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chBack;

  @NonNull
  public final TextView chEmpty;

  @NonNull
  public final TextView chInfo;

  @NonNull
  public final TextView chRefresh;

  @NonNull
  public final RecyclerView chRv;

  private ActivityChainBinding(@NonNull LinearLayout rootView, @NonNull TextView chBack,
      @NonNull TextView chEmpty, @NonNull TextView chInfo, @NonNull TextView chRefresh,
      @NonNull RecyclerView chRv) {
    this.rootView = rootView;
    this.chBack = chBack;
    this.chEmpty = chEmpty;
    this.chInfo = chInfo;
    this.chRefresh = chRefresh;
    this.chRv = chRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChainBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated with no parent, so it gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params can be built from it. Attaching is
    // done in the next step, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_chain, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChainBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.chBack;
      TextView chBack = ViewBindings.findChildViewById(rootView, id);
      if (chBack == null) {
        break missingId;
      }

      id = R.id.chEmpty;
      TextView chEmpty = ViewBindings.findChildViewById(rootView, id);
      if (chEmpty == null) {
        break missingId;
      }

      id = R.id.chInfo;
      TextView chInfo = ViewBindings.findChildViewById(rootView, id);
      if (chInfo == null) {
        break missingId;
      }

      id = R.id.chRefresh;
      TextView chRefresh = ViewBindings.findChildViewById(rootView, id);
      if (chRefresh == null) {
        break missingId;
      }

      id = R.id.chRv;
      RecyclerView chRv = ViewBindings.findChildViewById(rootView, id);
      if (chRv == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; any other root throws
      // ClassCastException here.
      return new ActivityChainBinding((LinearLayout) rootView, chBack, chEmpty, chInfo, chRefresh,
          chRv);
    }
    // Reached only by a break, so id still holds the ID whose lookup came back null. If both
    // chInfo and chRv are absent, chInfo is named because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

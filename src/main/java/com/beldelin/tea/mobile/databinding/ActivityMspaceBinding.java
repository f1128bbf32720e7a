/*
 * Binds the activity_mspace layout: it keeps the LinearLayout root and seven descendants (one
 * RecyclerView, three Buttons and three TextViews) as final fields. The inflate overloads inflate
 * the layout and pass the root to bind. bind looks up each id in order and constructs the binding
 * only when all seven are found; otherwise it throws a NullPointerException carrying the first
 * missing id's name.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class ActivityMspaceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mspBack;

  @NonNull
  public final Button mspDfs;

  @NonNull
  public final TextView mspEmpty;

  @NonNull
  public final Button mspRestore;

  @NonNull
  public final RecyclerView mspRv;

  @NonNull
  public final TextView mspTitle;

  @NonNull
  public final Button mspUpload;

  /**
   * The parameter order matches the call in bind. mspDfs, mspRestore and mspUpload share the
   * Button type, so swapping them there would still compile but bind the wrong views.
   */
  private ActivityMspaceBinding(@NonNull LinearLayout rootView, @NonNull TextView mspBack,
      @NonNull Button mspDfs, @NonNull TextView mspEmpty, @NonNull Button mspRestore,
      @NonNull RecyclerView mspRv, @NonNull TextView mspTitle, @NonNull Button mspUpload) {
    this.rootView = rootView;
    this.mspBack = mspBack;
    this.mspDfs = mspDfs;
    this.mspEmpty = mspEmpty;
    this.mspRestore = mspRestore;
    this.mspRv = mspRv;
    this.mspTitle = mspTitle;
    this.mspUpload = mspUpload;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMspaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMspaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout parameters for the root. Attachment, when requested,
    // happens through addView, so the inflated root and not the parent reaches bind.
    View root = inflater.inflate(R.layout.activity_mspace, parent, false);
    // If attachToParent is true and parent is null, this fails with a NullPointerException at
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMspaceBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id, which is then reported.
    int id;
    missingId: {
      // If, say, both mspDfs and mspTitle are absent, the block is left at mspDfs, and only that
      // id is reported.
      id = R.id.mspBack;
      TextView mspBack = ViewBindings.findChildViewById(rootView, id);
      if (mspBack == null) {
        break missingId;
      }

      id = R.id.mspDfs;
      Button mspDfs = ViewBindings.findChildViewById(rootView, id);
      if (mspDfs == null) {
        break missingId;
      }

      id = R.id.mspEmpty;
      TextView mspEmpty = ViewBindings.findChildViewById(rootView, id);
      if (mspEmpty == null) {
        break missingId;
      }

      id = R.id.mspRestore;
      Button mspRestore = ViewBindings.findChildViewById(rootView, id);
      if (mspRestore == null) {
        break missingId;
      }

      id = R.id.mspRv;
      // mspRv is typed RecyclerView, so the view with this id must be a RecyclerView or a
      // subclass, or the assignment throws a ClassCastException.
      RecyclerView mspRv = ViewBindings.findChildViewById(rootView, id);
      if (mspRv == null) {
        break missingId;
      }

      id = R.id.mspTitle;
      TextView mspTitle = ViewBindings.findChildViewById(rootView, id);
      if (mspTitle == null) {
        break missingId;
      }

      id = R.id.mspUpload;
      Button mspUpload = ViewBindings.findChildViewById(rootView, id);
      if (mspUpload == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed; it runs only after all seven
      // lookups have passed.
      return new ActivityMspaceBinding((LinearLayout) rootView, mspBack, mspDfs, mspEmpty,
          mspRestore, mspRv, mspTitle, mspUpload);
    }
    // id holds the last lookup attempted, which is the one that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

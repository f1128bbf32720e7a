/*
 * Binds the activity_mfollow layout's LinearLayout root and four child views to final fields.
 * inflate always inflates unattached, adds the root to the parent only when asked, then calls
 * bind. bind builds the binding only after all four lookups succeed, and otherwise throws with the
 * missing id's resource name.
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

public final class ActivityMfollowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mfBack;

  @NonNull
  public final TextView mfEmpty;

  @NonNull
  public final RecyclerView mfRv;

  @NonNull
  public final TextView mfTitle;

  private ActivityMfollowBinding(@NonNull LinearLayout rootView, @NonNull TextView mfBack,
      @NonNull TextView mfEmpty, @NonNull RecyclerView mfRv, @NonNull TextView mfTitle) {
    this.rootView = rootView;
    this.mfBack = mfBack;
    this.mfEmpty = mfEmpty;
    this.mfRv = mfRv;
    this.mfTitle = mfTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMfollowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMfollowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so bind gets the layout's root and not the parent. A true flag
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_mfollow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMfollowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookups run in field order, so if both mfEmpty and mfRv are absent, mfEmpty is the one
    // reported.
    missingId: {
      id = R.id.mfBack;
      // Returns null when no view under rootView has this id. A widget of a different class throws
      // ClassCastException at this assignment.
      TextView mfBack = ViewBindings.findChildViewById(rootView, id);
      if (mfBack == null) {
        break missingId;
      }

      id = R.id.mfEmpty;
      TextView mfEmpty = ViewBindings.findChildViewById(rootView, id);
      if (mfEmpty == null) {
        break missingId;
      }

      id = R.id.mfRv;
      RecyclerView mfRv = ViewBindings.findChildViewById(rootView, id);
      if (mfRv == null) {
        break missingId;
      }

      id = R.id.mfTitle;
      TextView mfTitle = ViewBindings.findChildViewById(rootView, id);
      if (mfTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new ActivityMfollowBinding((LinearLayout) rootView, mfBack, mfEmpty, mfRv, mfTitle);
    }
    // id still holds the value set just before the failing break, which this converts to a
    // readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

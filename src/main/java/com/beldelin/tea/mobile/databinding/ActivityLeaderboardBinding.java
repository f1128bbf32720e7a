/*
 * Binds the activity_leaderboard layout: a LinearLayout root holding two TextViews and a
 * RecyclerView. Either inflate overload builds the tree and hands it to bind, which resolves the
 * three children by id and throws before constructing anything if one is absent.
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

public final class ActivityLeaderboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lbBack;

  @NonNull
  public final TextView lbEmpty;

  @NonNull
  public final RecyclerView lbRv;

  private ActivityLeaderboardBinding(@NonNull LinearLayout rootView, @NonNull TextView lbBack,
      @NonNull TextView lbEmpty, @NonNull RecyclerView lbRv) {
    this.rootView = rootView;
    this.lbBack = lbBack;
    this.lbEmpty = lbEmpty;
    this.lbRv = lbRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attaching.
   */
  @NonNull
  public static ActivityLeaderboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLeaderboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument stops the inflater from attaching, so a true attachToParent below is
    // applied exactly once.
    View root = inflater.inflate(R.layout.activity_leaderboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLeaderboardBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the one that was not found.
    int id;
    // The labeled block lets any failed lookup skip the return; reaching the lines after it means
    // id still holds the failing resource id.
    missingId: {
      id = R.id.lbBack;
      TextView lbBack = ViewBindings.findChildViewById(rootView, id);
      if (lbBack == null) {
        break missingId;
      }

      id = R.id.lbEmpty;
      TextView lbEmpty = ViewBindings.findChildViewById(rootView, id);
      if (lbEmpty == null) {
        break missingId;
      }

      id = R.id.lbRv;
      RecyclerView lbRv = ViewBindings.findChildViewById(rootView, id);
      if (lbRv == null) {
        break missingId;
      }

      // Only reached once lbBack, lbEmpty and lbRv are all non-null, so the constructed binding
      // has no null field.
      return new ActivityLeaderboardBinding((LinearLayout) rootView, lbBack, lbEmpty, lbRv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

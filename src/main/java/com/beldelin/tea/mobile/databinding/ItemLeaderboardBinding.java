/*
 * Binds the item_leaderboard layout: a LinearLayout root with three required TextView children.
 * inflate produces the tree and passes it to bind, which fetches each child by id. It either
 * returns all four as final references or throws naming the first child absent.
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

public final class ItemLeaderboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lbGf;

  @NonNull
  public final TextView lbRank;

  @NonNull
  public final TextView lbUid;

  /**
   * Private, so instances come only from bind, with every view already checked non-null.
   */
  private ItemLeaderboardBinding(@NonNull LinearLayout rootView, @NonNull TextView lbGf,
      @NonNull TextView lbRank, @NonNull TextView lbUid) {
    this.rootView = rootView;
    this.lbGf = lbGf;
    this.lbRank = lbRank;
    this.lbUid = lbUid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLeaderboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLeaderboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root the parent's layout params without adding
    // it. The addView below adds it only when attachToParent is true, which then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_leaderboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLeaderboardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookup order is lbGf, lbRank, lbUid. A layout missing only lbRank fails with that name, and
    // lbUid is never searched.
    missingId: {
      id = R.id.lbGf;
      TextView lbGf = ViewBindings.findChildViewById(rootView, id);
      if (lbGf == null) {
        break missingId;
      }

      id = R.id.lbRank;
      TextView lbRank = ViewBindings.findChildViewById(rootView, id);
      if (lbRank == null) {
        break missingId;
      }

      id = R.id.lbUid;
      TextView lbUid = ViewBindings.findChildViewById(rootView, id);
      if (lbUid == null) {
        break missingId;
      }

      return new ItemLeaderboardBinding((LinearLayout) rootView, lbGf, lbRank, lbUid);
    }
    // Resolves the failing int id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

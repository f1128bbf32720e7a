/*
 * Holds the three views of the activity_tickets layout, a RecyclerView and two TextViews, behind a
 * LinearLayout root. inflate builds the tree and hands its root to bind. bind finds each child by
 * ID and either returns a holder with all fields set or throws, naming the first missing view.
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

public final class ActivityTicketsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tkBack;

  @NonNull
  public final TextView tkEmpty;

  @NonNull
  public final RecyclerView tkRv;

  /**
   * Used only by bind, after each view has been checked for null.
   */
  private ActivityTicketsBinding(@NonNull LinearLayout rootView, @NonNull TextView tkBack,
      @NonNull TextView tkEmpty, @NonNull RecyclerView tkRv) {
    this.rootView = rootView;
    this.tkBack = tkBack;
    this.tkEmpty = tkEmpty;
    this.tkRv = tkRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTicketsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is not attached and its layout_* attributes give no layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTicketsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value the layout root; attaching happens next, and only then is
    // parent touched.
    View root = inflater.inflate(R.layout.activity_tickets, parent, false);
    // parent must not be null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTicketsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id records the ID being looked up, so after a break it names the missing view; for example,
    // if tkEmpty is absent, tkBack is found, tkRv is never looked up, and the error names tkEmpty.
    missingId: {
      id = R.id.tkBack;
      TextView tkBack = ViewBindings.findChildViewById(rootView, id);
      if (tkBack == null) {
        break missingId;
      }

      id = R.id.tkEmpty;
      TextView tkEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tkEmpty == null) {
        break missingId;
      }

      id = R.id.tkRv;
      RecyclerView tkRv = ViewBindings.findChildViewById(rootView, id);
      if (tkRv == null) {
        break missingId;
      }

      // rootView must be a LinearLayout for this cast to succeed.
      return new ActivityTicketsBinding((LinearLayout) rootView, tkBack, tkEmpty, tkRv);
    }
    // Converts the failing ID into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

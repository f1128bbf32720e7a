/*
 * Binds the activity_massets layout: a LinearLayout root with three TextViews and a RecyclerView.
 * inflate builds the tree and delegates to bind, which resolves the four children by id in field
 * order and constructs the binding only if all are present.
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

public final class ActivityMassetsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView maBack;

  @NonNull
  public final TextView maEmpty;

  /**
   * The single RecyclerView; it is bound as is, with no adapter or layout manager set here.
   */
  @NonNull
  public final RecyclerView maRv;

  @NonNull
  public final TextView maTitle;

  private ActivityMassetsBinding(@NonNull LinearLayout rootView, @NonNull TextView maBack,
      @NonNull TextView maEmpty, @NonNull RecyclerView maRv, @NonNull TextView maTitle) {
    this.rootView = rootView;
    this.maBack = maBack;
    this.maEmpty = maEmpty;
    this.maRv = maRv;
    this.maTitle = maTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMassetsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMassetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and, when requested, added to parent once afterwards.
    View root = inflater.inflate(R.layout.activity_massets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMassetsBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the one that was not found.
    int id;
    // A lookup that returns null breaks here with id still holding that view's id; with maEmpty
    // missing, maBack is found, id becomes the maEmpty id and the break follows.
    missingId: {
      id = R.id.maBack;
      TextView maBack = ViewBindings.findChildViewById(rootView, id);
      if (maBack == null) {
        break missingId;
      }

      id = R.id.maEmpty;
      TextView maEmpty = ViewBindings.findChildViewById(rootView, id);
      if (maEmpty == null) {
        break missingId;
      }

      id = R.id.maRv;
      RecyclerView maRv = ViewBindings.findChildViewById(rootView, id);
      if (maRv == null) {
        break missingId;
      }

      id = R.id.maTitle;
      TextView maTitle = ViewBindings.findChildViewById(rootView, id);
      if (maTitle == null) {
        break missingId;
      }

      return new ActivityMassetsBinding((LinearLayout) rootView, maBack, maEmpty, maRv, maTitle);
    }
    // Reached only after a break; resolves the failing id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers see the same type as a null dereference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the activity_mposts layout's LinearLayout root and its three child views to final fields.
 * The inflate overloads inflate the layout unattached, attach it on request and call bind. bind
 * looks up mpBack, mpEmpty and mpRv in that order and throws on the first one missing, so a
 * returned binding has all three.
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

public final class ActivityMpostsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mpBack;

  @NonNull
  public final TextView mpEmpty;

  @NonNull
  public final RecyclerView mpRv;

  private ActivityMpostsBinding(@NonNull LinearLayout rootView, @NonNull TextView mpBack,
      @NonNull TextView mpEmpty, @NonNull RecyclerView mpRv) {
    this.rootView = rootView;
    this.mpBack = mpBack;
    this.mpEmpty = mpEmpty;
    this.mpRv = mpRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes are not turned into LayoutParams.
   */
  @NonNull
  public static ActivityMpostsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMpostsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is the layout's root. A true flag then adds it to
    // parent, which must be non-null.
    View root = inflater.inflate(R.layout.activity_mposts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMpostsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // If mpEmpty is missing, id is left at R.id.mpEmpty and mpRv is never looked up.
    missingId: {
      id = R.id.mpBack;
      TextView mpBack = ViewBindings.findChildViewById(rootView, id);
      if (mpBack == null) {
        break missingId;
      }

      id = R.id.mpEmpty;
      TextView mpEmpty = ViewBindings.findChildViewById(rootView, id);
      if (mpEmpty == null) {
        break missingId;
      }

      id = R.id.mpRv;
      RecyclerView mpRv = ViewBindings.findChildViewById(rootView, id);
      if (mpRv == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityMpostsBinding((LinearLayout) rootView, mpBack, mpEmpty, mpRv);
    }
    // Resolves the numeric id from the failed step into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

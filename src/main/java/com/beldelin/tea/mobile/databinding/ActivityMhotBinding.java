/*
 * Binds the activity_mhot layout's LinearLayout root and eight child views: three LinearLayout
 * containers, three TextViews and two Buttons. Either inflate overload inflates the layout
 * unattached, optionally adds it to a parent, then hands the root to bind. bind checks the ids one
 * at a time in field order and builds the binding through the private constructor only after every
 * lookup succeeds. Otherwise it throws a NullPointerException naming the first missing id, so a
 * returned binding never holds a null field.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class ActivityMhotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mhBack;

  @NonNull
  public final LinearLayout mhBrief;

  @NonNull
  public final Button mhCfgLlm;

  @NonNull
  public final TextView mhEmpty;

  @NonNull
  public final Button mhFetch;

  @NonNull
  public final LinearLayout mhIndustries;

  @NonNull
  public final LinearLayout mhNews;

  @NonNull
  public final TextView mhStatus;

  /**
   * Private, so the only way in is bind, which has already verified that every argument is
   * non-null.
   */
  private ActivityMhotBinding(@NonNull LinearLayout rootView, @NonNull TextView mhBack,
      @NonNull LinearLayout mhBrief, @NonNull Button mhCfgLlm, @NonNull TextView mhEmpty,
      @NonNull Button mhFetch, @NonNull LinearLayout mhIndustries, @NonNull LinearLayout mhNews,
      @NonNull TextView mhStatus) {
    this.rootView = rootView;
    this.mhBack = mhBack;
    this.mhBrief = mhBrief;
    this.mhCfgLlm = mhCfgLlm;
    this.mhEmpty = mhEmpty;
    this.mhFetch = mhFetch;
    this.mhIndustries = mhIndustries;
    this.mhNews = mhNews;
    this.mhStatus = mhStatus;
  }

  /**
   * Returns the LinearLayout passed to bind, which is the inflated layout's root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMhotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attachment is done here with addView instead of by the inflater, so bind always gets the
   * layout's root rather than the parent. Passing true with a null parent throws at addView.
   */
  @NonNull
  public static ActivityMhotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_mhot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMhotBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // If mhFetch and mhStatus are both absent, bind reports mhFetch, because each step overwrites
    // id only just before its own lookup.
    missingId: {
      id = R.id.mhBack;
      TextView mhBack = ViewBindings.findChildViewById(rootView, id);
      if (mhBack == null) {
        break missingId;
      }

      id = R.id.mhBrief;
      LinearLayout mhBrief = ViewBindings.findChildViewById(rootView, id);
      if (mhBrief == null) {
        break missingId;
      }

      id = R.id.mhCfgLlm;
      // mhCfgLlm and mhFetch are typed as plain Button. A layout entry of an unrelated class under
      // these ids throws ClassCastException at the assignment.
      Button mhCfgLlm = ViewBindings.findChildViewById(rootView, id);
      if (mhCfgLlm == null) {
        break missingId;
      }

      id = R.id.mhEmpty;
      TextView mhEmpty = ViewBindings.findChildViewById(rootView, id);
      if (mhEmpty == null) {
        break missingId;
      }

      id = R.id.mhFetch;
      Button mhFetch = ViewBindings.findChildViewById(rootView, id);
      if (mhFetch == null) {
        break missingId;
      }

      id = R.id.mhIndustries;
      LinearLayout mhIndustries = ViewBindings.findChildViewById(rootView, id);
      if (mhIndustries == null) {
        break missingId;
      }

      id = R.id.mhNews;
      LinearLayout mhNews = ViewBindings.findChildViewById(rootView, id);
      if (mhNews == null) {
        break missingId;
      }

      id = R.id.mhStatus;
      TextView mhStatus = ViewBindings.findChildViewById(rootView, id);
      if (mhStatus == null) {
        break missingId;
      }

      // Reached only after all eight checks pass. The cast throws if the layout root is not a
      // LinearLayout.
      return new ActivityMhotBinding((LinearLayout) rootView, mhBack, mhBrief, mhCfgLlm, mhEmpty,
          mhFetch, mhIndustries, mhNews, mhStatus);
    }
    // Converts the failed step's numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the activity_location_picker layout: a LinearLayout root with two TextViews and a WebView.
 * inflate builds the view tree and bind resolves the three children by id, so a returned binding
 * holds non-null references to all of them.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class ActivityLocationPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lpBack;

  @NonNull
  public final TextView lpConfirm;

  @NonNull
  public final WebView lpWeb;

  /**
   * Stores references only; it does no lookups and is reached solely from bind.
   */
  private ActivityLocationPickerBinding(@NonNull LinearLayout rootView, @NonNull TextView lpBack,
      @NonNull TextView lpConfirm, @NonNull WebView lpWeb) {
    this.rootView = rootView;
    this.lpBack = lpBack;
    this.lpConfirm = lpConfirm;
    this.lpWeb = lpWeb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocationPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps the root detached until the explicit addView, so
    // it is never attached twice.
    View root = inflater.inflate(R.layout.activity_location_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the LinearLayout root of this layout; bind finds the children beneath it and
   * fails if any of the three ids is missing.
   */
  @NonNull
  public static ActivityLocationPickerBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the one that was not found.
    int id;
    missingId: {
      id = R.id.lpBack;
      TextView lpBack = ViewBindings.findChildViewById(rootView, id);
      if (lpBack == null) {
        break missingId;
      }

      id = R.id.lpConfirm;
      TextView lpConfirm = ViewBindings.findChildViewById(rootView, id);
      if (lpConfirm == null) {
        break missingId;
      }

      id = R.id.lpWeb;
      WebView lpWeb = ViewBindings.findChildViewById(rootView, id);
      if (lpWeb == null) {
        break missingId;
      }

      // All three lookups have succeeded at this point, so the cast of rootView is the last step
      // that can fail.
      return new ActivityLocationPickerBinding((LinearLayout) rootView, lpBack, lpConfirm, lpWeb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the views of the activity_scan layout: a SurfaceView, a ScanFrameView from
 * the app's own package, and two TextViews. inflate builds the tree and passes its root to bind.
 * bind finds each view by ID and throws, naming the first one that is missing.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.ScanFrameView;
import com.beldelin.tea.mobile.fix.R;

public final class ActivityScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView scBack;

  @NonNull
  public final ScanFrameView scFrame;

  @NonNull
  public final TextView scHint;

  @NonNull
  public final SurfaceView scSurface;

  /**
   * Called only by bind once all four child views are found.
   */
  private ActivityScanBinding(@NonNull LinearLayout rootView, @NonNull TextView scBack,
      @NonNull ScanFrameView scFrame, @NonNull TextView scHint, @NonNull SurfaceView scSurface) {
    this.rootView = rootView;
    this.scBack = scBack;
    this.scFrame = scFrame;
    this.scHint = scHint;
    this.scSurface = scSurface;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent, so the root's layout_* attributes produce no layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps the return value the layout root; attaching, if asked for, happens
    // afterward on a parent that must then be non-null.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in field order and the first null breaks out with id still set to that view's
    // ID.
    missingId: {
      id = R.id.scBack;
      TextView scBack = ViewBindings.findChildViewById(rootView, id);
      if (scBack == null) {
        break missingId;
      }

      id = R.id.scFrame;
      // The found view is cast to ScanFrameView; a view of another class under this ID throws
      // ClassCastException.
      ScanFrameView scFrame = ViewBindings.findChildViewById(rootView, id);
      if (scFrame == null) {
        break missingId;
      }

      id = R.id.scHint;
      TextView scHint = ViewBindings.findChildViewById(rootView, id);
      if (scHint == null) {
        break missingId;
      }

      id = R.id.scSurface;
      SurfaceView scSurface = ViewBindings.findChildViewById(rootView, id);
      if (scSurface == null) {
        break missingId;
      }

      // Casting requires the bound root to be a LinearLayout.
      return new ActivityScanBinding((LinearLayout) rootView, scBack, scFrame, scHint, scSurface);
    }
    // id is whichever lookup failed last, converted to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

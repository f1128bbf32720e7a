/*
 * Binds the overlay_gift_anim layout, whose root is a FrameLayout rather than a LinearLayout, with
 * two required TextView children. inflate produces the tree and passes it to bind. bind returns
 * final references to the root and children, or throws naming the first child absent.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class OverlayGiftAnimBinding implements ViewBinding {
  /**
   * Typed as FrameLayout, so getRoot returns a FrameLayout and bind casts the root to it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView gaIcon;

  @NonNull
  public final TextView gaText;

  private OverlayGiftAnimBinding(@NonNull FrameLayout rootView, @NonNull TextView gaIcon,
      @NonNull TextView gaText) {
    this.rootView = rootView;
    this.gaIcon = gaIcon;
    this.gaText = gaText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayGiftAnimBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayGiftAnimBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps the inflater from adding the root. addView below does so on request,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.overlay_gift_anim, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayGiftAnimBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // gaIcon is checked before gaText, so with both absent the message names gaIcon.
    missingId: {
      id = R.id.gaIcon;
      TextView gaIcon = ViewBindings.findChildViewById(rootView, id);
      if (gaIcon == null) {
        break missingId;
      }

      id = R.id.gaText;
      TextView gaText = ViewBindings.findChildViewById(rootView, id);
      if (gaText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root view is not a FrameLayout.
      return new OverlayGiftAnimBinding((FrameLayout) rootView, gaIcon, gaText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

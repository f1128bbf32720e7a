/*
 * Binds the activity_incoming_call layout to typed references: its LinearLayout root, two
 * MaterialButtons and two TextViews. Both inflate methods end in bind, which finds each child by
 * id and constructs the instance only when all four are present, so every field of a built binding
 * is non-null.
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

import com.google.android.material.button.MaterialButton;
import com.beldelin.tea.mobile.fix.R;

public final class ActivityIncomingCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnIcAccept;

  @NonNull
  public final MaterialButton btnIcReject;

  @NonNull
  public final TextView icName;

  @NonNull
  public final TextView icStatus;

  private ActivityIncomingCallBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnIcAccept, @NonNull MaterialButton btnIcReject,
      @NonNull TextView icName, @NonNull TextView icStatus) {
    this.rootView = rootView;
    this.btnIcAccept = btnIcAccept;
    this.btnIcReject = btnIcReject;
    this.icName = icName;
    this.icStatus = icStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, because addView is then called on it.
   */
  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false leaves parent to supply layout parameters only; the addView below does
    // any attaching.
    View root = inflater.inflate(R.layout.activity_incoming_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIncomingCallBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the one that was not found.
    int id;
    // Lookups run in field order and the first null breaks to the throw, so with btnIcReject and
    // icName both absent only btnIcReject is reported.
    missingId: {
      id = R.id.btnIcAccept;
      MaterialButton btnIcAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnIcAccept == null) {
        break missingId;
      }

      id = R.id.btnIcReject;
      MaterialButton btnIcReject = ViewBindings.findChildViewById(rootView, id);
      if (btnIcReject == null) {
        break missingId;
      }

      id = R.id.icName;
      TextView icName = ViewBindings.findChildViewById(rootView, id);
      if (icName == null) {
        break missingId;
      }

      id = R.id.icStatus;
      TextView icStatus = ViewBindings.findChildViewById(rootView, id);
      if (icStatus == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout or this cast throws ClassCastException.
      return new ActivityIncomingCallBinding((LinearLayout) rootView, btnIcAccept, btnIcReject,
          icName, icStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name of the missing id, looked up from the root's
    // resources.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

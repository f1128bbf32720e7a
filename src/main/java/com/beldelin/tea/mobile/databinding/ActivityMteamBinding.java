/*
 * Binds the activity_mteam layout, keeping its LinearLayout root and ten descendants as final
 * fields: two RecyclerViews, an ImageView, a Button, a LinearLayout and five TextViews. Callers
 * get an instance either from inflate, which creates the view tree and forwards its root, or from
 * bind on a tree they already hold. bind checks every id in order before constructing, so a
 * returned binding has no null fields, and a missing view causes a NullPointerException naming it.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class ActivityMteamBinding implements ViewBinding {
  /**
   * getRoot returns this value, the view bind received after its cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mtBack;

  @NonNull
  public final TextView mtCode;

  @NonNull
  public final Button mtCopyUrl;

  @NonNull
  public final RecyclerView mtL1Rv;

  @NonNull
  public final TextView mtL1Title;

  @NonNull
  public final RecyclerView mtL2Rv;

  @NonNull
  public final TextView mtL2Title;

  @NonNull
  public final ImageView mtQr;

  @NonNull
  public final LinearLayout mtStats;

  @NonNull
  public final TextView mtTitle;

  /**
   * Called only from bind. mtL1Rv and mtL2Rv share a type, as do the several TextView parameters,
   * so their order must match the call in bind exactly; otherwise the fields would silently point
   * at each other's views.
   */
  private ActivityMteamBinding(@NonNull LinearLayout rootView, @NonNull TextView mtBack,
      @NonNull TextView mtCode, @NonNull Button mtCopyUrl, @NonNull RecyclerView mtL1Rv,
      @NonNull TextView mtL1Title, @NonNull RecyclerView mtL2Rv, @NonNull TextView mtL2Title,
      @NonNull ImageView mtQr, @NonNull LinearLayout mtStats, @NonNull TextView mtTitle) {
    this.rootView = rootView;
    this.mtBack = mtBack;
    this.mtCode = mtCode;
    this.mtCopyUrl = mtCopyUrl;
    this.mtL1Rv = mtL1Rv;
    this.mtL1Title = mtL1Title;
    this.mtL2Rv = mtL2Rv;
    this.mtL2Title = mtL2Title;
    this.mtQr = mtQr;
    this.mtStats = mtStats;
    this.mtTitle = mtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMteamBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing null and false yields a detached root whose layout_ attributes are not turned into
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMteamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the inflated root. The addView below does
    // the attaching and requires parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_mteam, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMteamBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id, which is then reported.
    int id;
    missingId: {
      // When both mtCode and mtQr are missing, for example, the block is left at mtCode, so only
      // that id appears in the exception.
      id = R.id.mtBack;
      TextView mtBack = ViewBindings.findChildViewById(rootView, id);
      if (mtBack == null) {
        break missingId;
      }

      id = R.id.mtCode;
      TextView mtCode = ViewBindings.findChildViewById(rootView, id);
      if (mtCode == null) {
        break missingId;
      }

      id = R.id.mtCopyUrl;
      Button mtCopyUrl = ViewBindings.findChildViewById(rootView, id);
      if (mtCopyUrl == null) {
        break missingId;
      }

      id = R.id.mtL1Rv;
      RecyclerView mtL1Rv = ViewBindings.findChildViewById(rootView, id);
      if (mtL1Rv == null) {
        break missingId;
      }

      id = R.id.mtL1Title;
      TextView mtL1Title = ViewBindings.findChildViewById(rootView, id);
      if (mtL1Title == null) {
        break missingId;
      }

      id = R.id.mtL2Rv;
      RecyclerView mtL2Rv = ViewBindings.findChildViewById(rootView, id);
      if (mtL2Rv == null) {
        break missingId;
      }

      id = R.id.mtL2Title;
      TextView mtL2Title = ViewBindings.findChildViewById(rootView, id);
      if (mtL2Title == null) {
        break missingId;
      }

      id = R.id.mtQr;
      // mtQr must be an ImageView in the layout; a view of another class under this id raises a
      // ClassCastException at this assignment.
      ImageView mtQr = ViewBindings.findChildViewById(rootView, id);
      if (mtQr == null) {
        break missingId;
      }

      id = R.id.mtStats;
      LinearLayout mtStats = ViewBindings.findChildViewById(rootView, id);
      if (mtStats == null) {
        break missingId;
      }

      id = R.id.mtTitle;
      TextView mtTitle = ViewBindings.findChildViewById(rootView, id);
      if (mtTitle == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeed. The cast then requires the root to be a
      // LinearLayout, or a ClassCastException follows.
      return new ActivityMteamBinding((LinearLayout) rootView, mtBack, mtCode, mtCopyUrl, mtL1Rv,
          mtL1Title, mtL2Rv, mtL2Title, mtQr, mtStats, mtTitle);
    }
    // getResourceName yields a package:type/entry string for the message. The throw replaces any
    // return, so callers never see a partial binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

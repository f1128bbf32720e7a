/*
 * Binds the activity_mqroup layout's LinearLayout root to five child views: one LinearLayout,
 * three TextViews and one RecyclerView. inflate always inflates with attach set to false,
 * optionally adds the root to the parent, then calls bind. bind finds each view by id in field
 * order and constructs the binding only when all five are present. Otherwise it throws a
 * NullPointerException naming the first id it could not find.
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

public final class ActivityMqroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout gqAnnCard;

  @NonNull
  public final TextView gqAnnText;

  @NonNull
  public final TextView gqBack;

  @NonNull
  public final RecyclerView gqMembers;

  @NonNull
  public final TextView gqRoleHint;

  /**
   * Private, so only bind creates instances, and only after checking each view is non-null.
   */
  private ActivityMqroupBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout gqAnnCard,
      @NonNull TextView gqAnnText, @NonNull TextView gqBack, @NonNull RecyclerView gqMembers,
      @NonNull TextView gqRoleHint) {
    this.rootView = rootView;
    this.gqAnnCard = gqAnnCard;
    this.gqAnnText = gqAnnText;
    this.gqBack = gqBack;
    this.gqMembers = gqMembers;
    this.gqRoleHint = gqRoleHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMqroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching through addView rather than through the inflater keeps the layout's own root as the
   * view passed to bind. A true flag with a null parent throws at addView.
   */
  @NonNull
  public static ActivityMqroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_mqroup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMqroupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Checks run gqAnnCard, gqAnnText, gqBack, gqMembers, gqRoleHint. If gqBack and gqRoleHint are
    // both absent, only gqBack is reported.
    missingId: {
      id = R.id.gqAnnCard;
      LinearLayout gqAnnCard = ViewBindings.findChildViewById(rootView, id);
      if (gqAnnCard == null) {
        break missingId;
      }

      id = R.id.gqAnnText;
      TextView gqAnnText = ViewBindings.findChildViewById(rootView, id);
      if (gqAnnText == null) {
        break missingId;
      }

      id = R.id.gqBack;
      TextView gqBack = ViewBindings.findChildViewById(rootView, id);
      if (gqBack == null) {
        break missingId;
      }

      id = R.id.gqMembers;
      // The found view must really be a RecyclerView, or the assignment throws ClassCastException
      // instead of yielding null.
      RecyclerView gqMembers = ViewBindings.findChildViewById(rootView, id);
      if (gqMembers == null) {
        break missingId;
      }

      id = R.id.gqRoleHint;
      TextView gqRoleHint = ViewBindings.findChildViewById(rootView, id);
      if (gqRoleHint == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. The cast throws if the layout's root is not a
      // LinearLayout.
      return new ActivityMqroupBinding((LinearLayout) rootView, gqAnnCard, gqAnnText, gqBack,
          gqMembers, gqRoleHint);
    }
    // Turns the id left by the failed step into its resource name, so the exception shows a
    // readable name rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

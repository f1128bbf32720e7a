/*
 * Exposes the eight child views of the activity_mcommunity layout through one object built from
 * its root LinearLayout. Both inflate overloads end in bind. bind checks the ids one by one and
 * either returns a fully populated instance or throws, naming the first id it could not find.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

/**
 * Only bind can build an instance, since the constructor is private, so every public field is
 * non-null whenever an instance exists.
 */
public final class ActivityMcommunityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button mcAi;

  @NonNull
  public final TextView mcBack;

  @NonNull
  public final EditText mcComposer;

  @NonNull
  public final TextView mcCount;

  @NonNull
  public final LinearLayout mcFeed;

  @NonNull
  public final ProgressBar mcLoading;

  @NonNull
  public final Button mcPickImg;

  @NonNull
  public final Button mcPublish;

  private ActivityMcommunityBinding(@NonNull LinearLayout rootView, @NonNull Button mcAi,
      @NonNull TextView mcBack, @NonNull EditText mcComposer, @NonNull TextView mcCount,
      @NonNull LinearLayout mcFeed, @NonNull ProgressBar mcLoading, @NonNull Button mcPickImg,
      @NonNull Button mcPublish) {
    this.rootView = rootView;
    this.mcAi = mcAi;
    this.mcBack = mcBack;
    this.mcComposer = mcComposer;
    this.mcCount = mcCount;
    this.mcFeed = mcFeed;
    this.mcLoading = mcLoading;
    this.mcPickImg = mcPickImg;
    this.mcPublish = mcPublish;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMcommunityBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the inflated root is neither attached nor given layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMcommunityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeps attachToRoot false so the inflater returns the layout's own root, which bind expects;
    // parent still supplies layout parameters for it.
    View root = inflater.inflate(R.layout.activity_mcommunity, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMcommunityBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's resource ID.
    int id;
    // Lookup order decides what gets reported. With both mcComposer and mcPublish absent, the
    // break happens at the third lookup, so only mcComposer appears in the message.
    missingId: {
      id = R.id.mcAi;
      // A view found under this id but of a different class raises ClassCastException here, before
      // the null check.
      Button mcAi = ViewBindings.findChildViewById(rootView, id);
      if (mcAi == null) {
        break missingId;
      }

      id = R.id.mcBack;
      TextView mcBack = ViewBindings.findChildViewById(rootView, id);
      if (mcBack == null) {
        break missingId;
      }

      id = R.id.mcComposer;
      EditText mcComposer = ViewBindings.findChildViewById(rootView, id);
      if (mcComposer == null) {
        break missingId;
      }

      id = R.id.mcCount;
      TextView mcCount = ViewBindings.findChildViewById(rootView, id);
      if (mcCount == null) {
        break missingId;
      }

      id = R.id.mcFeed;
      LinearLayout mcFeed = ViewBindings.findChildViewById(rootView, id);
      if (mcFeed == null) {
        break missingId;
      }

      id = R.id.mcLoading;
      ProgressBar mcLoading = ViewBindings.findChildViewById(rootView, id);
      if (mcLoading == null) {
        break missingId;
      }

      id = R.id.mcPickImg;
      Button mcPickImg = ViewBindings.findChildViewById(rootView, id);
      if (mcPickImg == null) {
        break missingId;
      }

      id = R.id.mcPublish;
      Button mcPublish = ViewBindings.findChildViewById(rootView, id);
      if (mcPublish == null) {
        break missingId;
      }

      // The cast fails with ClassCastException when the root is not a LinearLayout.
      return new ActivityMcommunityBinding((LinearLayout) rootView, mcAi, mcBack, mcComposer,
          mcCount, mcFeed, mcLoading, mcPickImg, mcPublish);
    }
    // getResourceName turns the integer id into a package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

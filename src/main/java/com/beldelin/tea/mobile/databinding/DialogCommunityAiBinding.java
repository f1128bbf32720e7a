/*
 * Wraps one inflated dialog view tree and exposes its five named children as final fields, so
 * callers reach them without repeated lookups. Either inflate overload builds the tree from
 * R.layout.dialog_community_ai and passes its root to bind. bind finds every child, throws on the
 * first one absent, and only then calls the private constructor, so every instance holds all five
 * views.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class DialogCommunityAiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView caiClose;

  @NonNull
  public final Button caiGen;

  @NonNull
  public final EditText caiInput;

  @NonNull
  public final TextView caiResult;

  @NonNull
  public final Button caiUse;

  private DialogCommunityAiBinding(@NonNull LinearLayout rootView, @NonNull TextView caiClose,
      @NonNull Button caiGen, @NonNull EditText caiInput, @NonNull TextView caiResult,
      @NonNull Button caiUse) {
    this.rootView = rootView;
    this.caiClose = caiClose;
    this.caiGen = caiGen;
    this.caiInput = caiInput;
    this.caiResult = caiResult;
    this.caiUse = caiUse;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCommunityAiBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the inflater no ViewGroup to turn the root's layout attributes into
    // layout params, and the tree stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCommunityAiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here so the parent only supplies layout params; attaching happens on
    // the next lines instead, which means parent must be non-null whenever attachToParent is true
    // or addView throws.
    View root = inflater.inflate(R.layout.dialog_community_ai, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCommunityAiBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step assigns id before its lookup, so a break leaves id naming the first missing child.
    // If caiGen is absent, caiClose has already been found, the message names caiGen, and
    // caiInput, caiResult and caiUse are never searched for.
    missingId: {
      id = R.id.caiClose;
      TextView caiClose = ViewBindings.findChildViewById(rootView, id);
      if (caiClose == null) {
        break missingId;
      }

      id = R.id.caiGen;
      Button caiGen = ViewBindings.findChildViewById(rootView, id);
      if (caiGen == null) {
        break missingId;
      }

      id = R.id.caiInput;
      EditText caiInput = ViewBindings.findChildViewById(rootView, id);
      if (caiInput == null) {
        break missingId;
      }

      id = R.id.caiResult;
      TextView caiResult = ViewBindings.findChildViewById(rootView, id);
      if (caiResult == null) {
        break missingId;
      }

      id = R.id.caiUse;
      Button caiUse = ViewBindings.findChildViewById(rootView, id);
      if (caiUse == null) {
        break missingId;
      }

      return new DialogCommunityAiBinding((LinearLayout) rootView, caiClose, caiGen, caiInput,
          caiResult, caiUse);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

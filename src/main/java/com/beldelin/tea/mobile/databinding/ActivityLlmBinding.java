/*
 * Binds the activity_llm layout: a LinearLayout root with nine children, namely three EditTexts, a
 * Spinner, two Buttons and three TextViews. The inflate overloads create the tree and finish in
 * bind. bind walks the nine ids in a fixed order and either returns a fully populated binding or
 * throws, naming the first id it could not find.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class ActivityLlmBinding implements ViewBinding {
  /**
   * Returned by getRoot; unlike the children it is not looked up but taken as the view passed to
   * bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView llmBack;

  @NonNull
  public final EditText llmBase;

  @NonNull
  public final EditText llmKey;

  @NonNull
  public final EditText llmModel;

  @NonNull
  public final TextView llmMsg;

  @NonNull
  public final Spinner llmProvider;

  @NonNull
  public final Button llmSave;

  @NonNull
  public final Button llmTest;

  @NonNull
  public final TextView llmTip;

  private ActivityLlmBinding(@NonNull LinearLayout rootView, @NonNull TextView llmBack,
      @NonNull EditText llmBase, @NonNull EditText llmKey, @NonNull EditText llmModel,
      @NonNull TextView llmMsg, @NonNull Spinner llmProvider, @NonNull Button llmSave,
      @NonNull Button llmTest, @NonNull TextView llmTip) {
    this.rootView = rootView;
    this.llmBack = llmBack;
    this.llmBase = llmBase;
    this.llmKey = llmKey;
    this.llmModel = llmModel;
    this.llmMsg = llmMsg;
    this.llmProvider = llmProvider;
    this.llmSave = llmSave;
    this.llmTest = llmTest;
    this.llmTip = llmTip;
  }

  /**
   * Returns the same object on each call, narrowed from View to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLlmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Callers that attach must pass a non-null parent; with attachToParent false a null parent is
   * accepted and the root is returned detached.
   */
  @NonNull
  public static ActivityLlmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_llm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLlmBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the one that was not found.
    int id;
    // Nine lookups run in a row; if llmKey and llmTip are both absent, the block stops at llmKey,
    // the third step, and never searches for llmTip.
    missingId: {
      id = R.id.llmBack;
      TextView llmBack = ViewBindings.findChildViewById(rootView, id);
      if (llmBack == null) {
        break missingId;
      }

      id = R.id.llmBase;
      EditText llmBase = ViewBindings.findChildViewById(rootView, id);
      if (llmBase == null) {
        break missingId;
      }

      id = R.id.llmKey;
      EditText llmKey = ViewBindings.findChildViewById(rootView, id);
      if (llmKey == null) {
        break missingId;
      }

      id = R.id.llmModel;
      EditText llmModel = ViewBindings.findChildViewById(rootView, id);
      if (llmModel == null) {
        break missingId;
      }

      id = R.id.llmMsg;
      TextView llmMsg = ViewBindings.findChildViewById(rootView, id);
      if (llmMsg == null) {
        break missingId;
      }

      // Spinner is the only non-text widget here; a view with this id that is not a Spinner fails
      // the cast at this assignment.
      id = R.id.llmProvider;
      Spinner llmProvider = ViewBindings.findChildViewById(rootView, id);
      if (llmProvider == null) {
        break missingId;
      }

      id = R.id.llmSave;
      Button llmSave = ViewBindings.findChildViewById(rootView, id);
      if (llmSave == null) {
        break missingId;
      }

      id = R.id.llmTest;
      Button llmTest = ViewBindings.findChildViewById(rootView, id);
      if (llmTest == null) {
        break missingId;
      }

      id = R.id.llmTip;
      TextView llmTip = ViewBindings.findChildViewById(rootView, id);
      if (llmTip == null) {
        break missingId;
      }

      return new ActivityLlmBinding((LinearLayout) rootView, llmBack, llmBase, llmKey, llmModel,
          llmMsg, llmProvider, llmSave, llmTest, llmTip);
    }
    // getResourceName turns the numeric id into its package:type/entry name, and throws
    // Resources.NotFoundException if the id is not in the resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Resolves the six views of the activity_meeting layout from its LinearLayout root and keeps them
 * as public final fields. inflate creates the tree and delegates to bind. bind checks each id in
 * order and returns the filled object only when all are present; otherwise it throws with the name
 * of the first absent one.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.beldelin.tea.mobile.fix.R;

/**
 * Instances never contain a null view, because the private constructor is called only after bind's
 * checks pass.
 */
public final class ActivityMeetingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btnBack;

  @NonNull
  public final MaterialButton btnCreate;

  @NonNull
  public final MaterialButton btnJoinNo;

  @NonNull
  public final EditText etMeetingNo;

  @NonNull
  public final EditText etTitle;

  @NonNull
  public final RecyclerView meetingRv;

  private ActivityMeetingBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton btnBack,
      @NonNull MaterialButton btnCreate, @NonNull MaterialButton btnJoinNo,
      @NonNull EditText etMeetingNo, @NonNull EditText etTitle, @NonNull RecyclerView meetingRv) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCreate = btnCreate;
    this.btnJoinNo = btnJoinNo;
    this.etMeetingNo = etMeetingNo;
    this.etTitle = etTitle;
    this.meetingRv = meetingRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMeetingBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root stays detached and gets no container-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeetingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so root is the inflated layout itself. parent, when given, only
    // shapes the root's layout parameters until the explicit add below.
    View root = inflater.inflate(R.layout.activity_meeting, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMeetingBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's resource ID.
    int id;
    // If, say, etTitle is missing, the three buttons and etMeetingNo resolve, the fifth lookup
    // breaks out with id equal to etTitle, and meetingRv is not searched.
    missingId: {
      id = R.id.btnBack;
      AppCompatButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCreate;
      MaterialButton btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btnJoinNo;
      MaterialButton btnJoinNo = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinNo == null) {
        break missingId;
      }

      id = R.id.etMeetingNo;
      EditText etMeetingNo = ViewBindings.findChildViewById(rootView, id);
      if (etMeetingNo == null) {
        break missingId;
      }

      id = R.id.etTitle;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.meetingRv;
      RecyclerView meetingRv = ViewBindings.findChildViewById(rootView, id);
      if (meetingRv == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException when it is not a LinearLayout.
      return new ActivityMeetingBinding((LinearLayout) rootView, btnBack, btnCreate, btnJoinNo,
          etMeetingNo, etTitle, meetingRv);
    }
    // Turns the numeric id into its package:type/entry name so the error names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the views of the activity_storage layout, which has several Buttons, an
 * EditText, a nested LinearLayout and a number of TextViews. Both inflate overloads build the view
 * tree from that layout and pass its root to bind. bind looks up each child by ID in field order
 * and creates the holder through the private constructor only after every lookup succeeds. If one
 * fails, bind throws with that view's resource name, so a returned holder never has a null field.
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

public final class ActivityStorageBinding implements ViewBinding {
  /**
   * Only getRoot exposes this; it is the view given to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stBack;

  @NonNull
  public final Button stBackupBtn;

  @NonNull
  public final TextView stBackupList;

  @NonNull
  public final Button stCopyBtn;

  @NonNull
  public final TextView stMnemonic;

  @NonNull
  public final Button stMnemonicBtn;

  @NonNull
  public final TextView stMsg;

  @NonNull
  public final Button stResetBtn;

  /**
   * Held as a LinearLayout, so whatever the layout declares under this ID must be a LinearLayout
   * or a subclass.
   */
  @NonNull
  public final LinearLayout stRestoreBlock;

  @NonNull
  public final Button stRestoreBtn;

  @NonNull
  public final EditText stRestoreInput;

  @NonNull
  public final TextView stStatus;

  @NonNull
  public final TextView stTitle;

  /**
   * Only bind calls this, after confirming every argument is non-null.
   */
  private ActivityStorageBinding(@NonNull LinearLayout rootView, @NonNull TextView stBack,
      @NonNull Button stBackupBtn, @NonNull TextView stBackupList, @NonNull Button stCopyBtn,
      @NonNull TextView stMnemonic, @NonNull Button stMnemonicBtn, @NonNull TextView stMsg,
      @NonNull Button stResetBtn, @NonNull LinearLayout stRestoreBlock, @NonNull Button stRestoreBtn,
      @NonNull EditText stRestoreInput, @NonNull TextView stStatus, @NonNull TextView stTitle) {
    this.rootView = rootView;
    this.stBack = stBack;
    this.stBackupBtn = stBackupBtn;
    this.stBackupList = stBackupList;
    this.stCopyBtn = stCopyBtn;
    this.stMnemonic = stMnemonic;
    this.stMnemonicBtn = stMnemonicBtn;
    this.stMsg = stMsg;
    this.stResetBtn = stResetBtn;
    this.stRestoreBlock = stRestoreBlock;
    this.stRestoreBtn = stRestoreBtn;
    this.stRestoreInput = stRestoreInput;
    this.stStatus = stStatus;
    this.stTitle = stTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument form with no parent and no attaching.
   */
  @NonNull
  public static ActivityStorageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStorageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root, not parent; parent only supplies
    // layout params for that root.
    View root = inflater.inflate(R.layout.activity_storage, parent, false);
    // With attachToParent true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStorageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup first stores its ID in id, so a break leaves the failing ID behind; for example,
    // if stRestoreInput is missing, every lookup before it succeeds, stStatus and stTitle are
    // never looked up, and the error names stRestoreInput.
    missingId: {
      id = R.id.stBack;
      // findChildViewById searches below rootView, not rootView itself, and casts to the local's
      // type, so a view of the wrong class throws ClassCastException.
      TextView stBack = ViewBindings.findChildViewById(rootView, id);
      if (stBack == null) {
        break missingId;
      }

      id = R.id.stBackupBtn;
      Button stBackupBtn = ViewBindings.findChildViewById(rootView, id);
      if (stBackupBtn == null) {
        break missingId;
      }

      id = R.id.stBackupList;
      TextView stBackupList = ViewBindings.findChildViewById(rootView, id);
      if (stBackupList == null) {
        break missingId;
      }

      id = R.id.stCopyBtn;
      Button stCopyBtn = ViewBindings.findChildViewById(rootView, id);
      if (stCopyBtn == null) {
        break missingId;
      }

      id = R.id.stMnemonic;
      TextView stMnemonic = ViewBindings.findChildViewById(rootView, id);
      if (stMnemonic == null) {
        break missingId;
      }

      id = R.id.stMnemonicBtn;
      Button stMnemonicBtn = ViewBindings.findChildViewById(rootView, id);
      if (stMnemonicBtn == null) {
        break missingId;
      }

      id = R.id.stMsg;
      TextView stMsg = ViewBindings.findChildViewById(rootView, id);
      if (stMsg == null) {
        break missingId;
      }

      id = R.id.stResetBtn;
      Button stResetBtn = ViewBindings.findChildViewById(rootView, id);
      if (stResetBtn == null) {
        break missingId;
      }

      id = R.id.stRestoreBlock;
      LinearLayout stRestoreBlock = ViewBindings.findChildViewById(rootView, id);
      if (stRestoreBlock == null) {
        break missingId;
      }

      id = R.id.stRestoreBtn;
      Button stRestoreBtn = ViewBindings.findChildViewById(rootView, id);
      if (stRestoreBtn == null) {
        break missingId;
      }

      id = R.id.stRestoreInput;
      EditText stRestoreInput = ViewBindings.findChildViewById(rootView, id);
      if (stRestoreInput == null) {
        break missingId;
      }

      id = R.id.stStatus;
      TextView stStatus = ViewBindings.findChildViewById(rootView, id);
      if (stStatus == null) {
        break missingId;
      }

      id = R.id.stTitle;
      TextView stTitle = ViewBindings.findChildViewById(rootView, id);
      if (stTitle == null) {
        break missingId;
      }

      // Casting requires the root passed to bind to be a LinearLayout; another type throws here.
      return new ActivityStorageBinding((LinearLayout) rootView, stBack, stBackupBtn, stBackupList,
          stCopyBtn, stMnemonic, stMnemonicBtn, stMsg, stResetBtn, stRestoreBlock, stRestoreBtn,
          stRestoreInput, stStatus, stTitle);
    }
    // getResourceName maps the leftover id to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers of bind and of both inflate overloads all receive this exception when a view is
    // missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

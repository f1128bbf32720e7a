/*
 * Wraps the inflated red packet open dialog and exposes its six children, five TextViews and one
 * Button, as final fields. The inflate overloads build the tree from
 * R.layout.dialog_redpacket_open and hand its root to bind. bind looks up each child by id in a
 * fixed order and throws at the first one missing. It builds an instance only after all six are
 * found, so every field is set.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class DialogRedpacketOpenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView roeAmount;

  @NonNull
  public final TextView roeClose;

  @NonNull
  public final TextView roeNote;

  @NonNull
  public final Button roeOpen;

  @NonNull
  public final TextView roeSub;

  @NonNull
  public final TextView roeWho;

  /**
   * Private, so bind is the only way to obtain an instance and each field is therefore non-null.
   */
  private DialogRedpacketOpenBinding(@NonNull LinearLayout rootView, @NonNull TextView roeAmount,
      @NonNull TextView roeClose, @NonNull TextView roeNote, @NonNull Button roeOpen,
      @NonNull TextView roeSub, @NonNull TextView roeWho) {
    this.rootView = rootView;
    this.roeAmount = roeAmount;
    this.roeClose = roeClose;
    this.roeNote = roeNote;
    this.roeOpen = roeOpen;
    this.roeSub = roeSub;
    this.roeWho = roeWho;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRedpacketOpenBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false: the root gets no layout params from a parent
    // and remains detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRedpacketOpenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching is done separately below, so
    // attachToParent true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.dialog_redpacket_open, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRedpacketOpenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup and is left unchanged by a break. If roeNote and roeWho
    // are both missing, only roeNote is reported, because the search stops at the first failure.
    missingId: {
      id = R.id.roeAmount;
      TextView roeAmount = ViewBindings.findChildViewById(rootView, id);
      if (roeAmount == null) {
        break missingId;
      }

      id = R.id.roeClose;
      TextView roeClose = ViewBindings.findChildViewById(rootView, id);
      if (roeClose == null) {
        break missingId;
      }

      id = R.id.roeNote;
      TextView roeNote = ViewBindings.findChildViewById(rootView, id);
      if (roeNote == null) {
        break missingId;
      }

      id = R.id.roeOpen;
      Button roeOpen = ViewBindings.findChildViewById(rootView, id);
      if (roeOpen == null) {
        break missingId;
      }

      id = R.id.roeSub;
      TextView roeSub = ViewBindings.findChildViewById(rootView, id);
      if (roeSub == null) {
        break missingId;
      }

      id = R.id.roeWho;
      TextView roeWho = ViewBindings.findChildViewById(rootView, id);
      if (roeWho == null) {
        break missingId;
      }

      return new DialogRedpacketOpenBinding((LinearLayout) rootView, roeAmount, roeClose, roeNote,
          roeOpen, roeSub, roeWho);
    }
    // A missing view surfaces as an unchecked NullPointerException whose message carries the
    // resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

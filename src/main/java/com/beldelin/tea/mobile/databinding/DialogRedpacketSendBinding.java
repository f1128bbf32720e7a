/*
 * Wraps the inflated red packet send dialog and exposes seven children as final fields: three
 * EditTexts, two LinearLayout rows, a TextView label and a Button. Both inflate overloads use
 * R.layout.dialog_redpacket_send and pass the root to bind. bind resolves each child in a fixed
 * order and throws on the first one missing. The private constructor runs only once all seven
 * views are found, so an instance never carries a null field.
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

public final class DialogRedpacketSendBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText rpAmount;

  @NonNull
  public final EditText rpCount;

  /**
   * Both row containers are kept as LinearLayout fields, so a caller can change the rows
   * themselves and not only the inputs inside them.
   */
  @NonNull
  public final LinearLayout rpCountRow;

  @NonNull
  public final TextView rpModeLabel;

  @NonNull
  public final LinearLayout rpModeRow;

  @NonNull
  public final EditText rpNote;

  @NonNull
  public final Button rpSend;

  private DialogRedpacketSendBinding(@NonNull LinearLayout rootView, @NonNull EditText rpAmount,
      @NonNull EditText rpCount, @NonNull LinearLayout rpCountRow, @NonNull TextView rpModeLabel,
      @NonNull LinearLayout rpModeRow, @NonNull EditText rpNote, @NonNull Button rpSend) {
    this.rootView = rootView;
    this.rpAmount = rpAmount;
    this.rpCount = rpCount;
    this.rpCountRow = rpCountRow;
    this.rpModeLabel = rpModeLabel;
    this.rpModeRow = rpModeRow;
    this.rpNote = rpNote;
    this.rpSend = rpSend;
  }

  /**
   * Narrows the interface's View return type to LinearLayout, matching the cast made in bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRedpacketSendBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout attributes are not applied as layout params and
    // nothing attaches the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRedpacketSendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; the following check does, and it needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_redpacket_send, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRedpacketSendBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The checks run top to bottom and stop at the first null. With rpModeLabel missing, the three
    // earlier views are found and dropped, and id holds R.id.rpModeLabel when the block is left.
    missingId: {
      id = R.id.rpAmount;
      EditText rpAmount = ViewBindings.findChildViewById(rootView, id);
      if (rpAmount == null) {
        break missingId;
      }

      id = R.id.rpCount;
      EditText rpCount = ViewBindings.findChildViewById(rootView, id);
      if (rpCount == null) {
        break missingId;
      }

      id = R.id.rpCountRow;
      LinearLayout rpCountRow = ViewBindings.findChildViewById(rootView, id);
      if (rpCountRow == null) {
        break missingId;
      }

      id = R.id.rpModeLabel;
      TextView rpModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (rpModeLabel == null) {
        break missingId;
      }

      id = R.id.rpModeRow;
      LinearLayout rpModeRow = ViewBindings.findChildViewById(rootView, id);
      if (rpModeRow == null) {
        break missingId;
      }

      id = R.id.rpNote;
      EditText rpNote = ViewBindings.findChildViewById(rootView, id);
      if (rpNote == null) {
        break missingId;
      }

      id = R.id.rpSend;
      Button rpSend = ViewBindings.findChildViewById(rootView, id);
      if (rpSend == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root that is not a LinearLayout
      // fails with ClassCastException rather than the missing-view message.
      return new DialogRedpacketSendBinding((LinearLayout) rootView, rpAmount, rpCount, rpCountRow,
          rpModeLabel, rpModeRow, rpNote, rpSend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the activity_login layout: a LinearLayout root with two MaterialButtons, two
 * TextInputEditTexts and two TextViews. The inflate overloads build the view tree and delegate to
 * bind, which looks up the six children in a fixed order. Only when every lookup succeeds does the
 * private constructor store them in final fields.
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
import com.google.android.material.textfield.TextInputEditText;
import com.beldelin.tea.mobile.fix.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAccountLogin;

  @NonNull
  public final MaterialButton btnQqLogin;

  @NonNull
  public final TextInputEditText etAccount;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextView tvBrand;

  @NonNull
  public final TextView tvSub;

  private ActivityLoginBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAccountLogin, @NonNull MaterialButton btnQqLogin,
      @NonNull TextInputEditText etAccount, @NonNull TextInputEditText etPassword,
      @NonNull TextView tvBrand, @NonNull TextView tvSub) {
    this.rootView = rootView;
    this.btnAccountLogin = btnAccountLogin;
    this.btnQqLogin = btnQqLogin;
    this.etAccount = etAccount;
    this.etPassword = etPassword;
    this.tvBrand = tvBrand;
    this.tvSub = tvSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with a null parent and no attaching; the result is a detached root.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed through so the root picks up layout parameters from it even when it is not
    // attached.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the one that was not found.
    int id;
    // Six lookups share one exit: a null at any step breaks out of this block, and the code after
    // it reports whatever id was last assigned.
    missingId: {
      id = R.id.btnAccountLogin;
      MaterialButton btnAccountLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnAccountLogin == null) {
        break missingId;
      }

      id = R.id.btnQqLogin;
      MaterialButton btnQqLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnQqLogin == null) {
        break missingId;
      }

      // The child with this id must be a TextInputEditText, or the assignment fails with
      // ClassCastException.
      id = R.id.etAccount;
      TextInputEditText etAccount = ViewBindings.findChildViewById(rootView, id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.tvBrand;
      TextView tvBrand = ViewBindings.findChildViewById(rootView, id);
      if (tvBrand == null) {
        break missingId;
      }

      id = R.id.tvSub;
      TextView tvSub = ViewBindings.findChildViewById(rootView, id);
      if (tvSub == null) {
        break missingId;
      }

      // Arguments follow the constructor's order: the two buttons, the two text inputs, then the
      // two TextViews.
      return new ActivityLoginBinding((LinearLayout) rootView, btnAccountLogin, btnQqLogin,
          etAccount, etPassword, tvBrand, tvSub);
    }
    // The exception is a NullPointerException carrying the resource name, not the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

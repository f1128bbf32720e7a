/*
 * Binds the views of the activity_service layout to public fields: several LinearLayout groups,
 * the TextViews inside or beside them, and a WebView. Both inflate overloads build the view tree
 * and hand its root to bind. bind finds each required child by ID in field order and creates the
 * holder through the private constructor only when none are missing. Otherwise it throws, naming
 * the first absent ID, so no field of a returned holder is ever null.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class ActivityServiceBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view bind was given, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView svBack;

  @NonNull
  public final TextView svBalText;

  @NonNull
  public final LinearLayout svBalance;

  @NonNull
  public final LinearLayout svBank;

  @NonNull
  public final LinearLayout svChain;

  @NonNull
  public final TextView svDiaText;

  @NonNull
  public final LinearLayout svDiamonds;

  @NonNull
  public final TextView svGiftText;

  @NonNull
  public final LinearLayout svGifts;

  @NonNull
  public final TextView svHint;

  @NonNull
  public final TextView svWalBal;

  @NonNull
  public final LinearLayout svWallet;

  @NonNull
  public final WebView svWeb;

  /**
   * Private so that every instance passes through bind's null checks first.
   */
  private ActivityServiceBinding(@NonNull LinearLayout rootView, @NonNull TextView svBack,
      @NonNull TextView svBalText, @NonNull LinearLayout svBalance, @NonNull LinearLayout svBank,
      @NonNull LinearLayout svChain, @NonNull TextView svDiaText, @NonNull LinearLayout svDiamonds,
      @NonNull TextView svGiftText, @NonNull LinearLayout svGifts, @NonNull TextView svHint,
      @NonNull TextView svWalBal, @NonNull LinearLayout svWallet, @NonNull WebView svWeb) {
    this.rootView = rootView;
    this.svBack = svBack;
    this.svBalText = svBalText;
    this.svBalance = svBalance;
    this.svBank = svBank;
    this.svChain = svChain;
    this.svDiaText = svDiaText;
    this.svDiamonds = svDiamonds;
    this.svGiftText = svGiftText;
    this.svGifts = svGifts;
    this.svHint = svHint;
    this.svWalBal = svWalBal;
    this.svWallet = svWallet;
    this.svWeb = svWeb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, so the root gets no layout params and
   * is attached nowhere.
   */
  @NonNull
  public static ActivityServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the layout root itself, which bind
    // must receive; parent, if given, only shapes the root's layout params here.
    View root = inflater.inflate(R.layout.activity_service, parent, false);
    // parent must be non-null when attachToParent is true, since addView is invoked on it without
    // a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServiceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set just before each lookup, so when a check breaks out of this block it still names
    // the view that failed; for example, if svWeb is absent, every earlier lookup succeeds and the
    // error reports svWeb.
    missingId: {
      id = R.id.svBack;
      // Searches the children of rootView and their descendants, not rootView itself, and casts
      // the result to the local's declared type.
      TextView svBack = ViewBindings.findChildViewById(rootView, id);
      if (svBack == null) {
        break missingId;
      }

      id = R.id.svBalText;
      TextView svBalText = ViewBindings.findChildViewById(rootView, id);
      if (svBalText == null) {
        break missingId;
      }

      id = R.id.svBalance;
      LinearLayout svBalance = ViewBindings.findChildViewById(rootView, id);
      if (svBalance == null) {
        break missingId;
      }

      id = R.id.svBank;
      LinearLayout svBank = ViewBindings.findChildViewById(rootView, id);
      if (svBank == null) {
        break missingId;
      }

      id = R.id.svChain;
      LinearLayout svChain = ViewBindings.findChildViewById(rootView, id);
      if (svChain == null) {
        break missingId;
      }

      id = R.id.svDiaText;
      TextView svDiaText = ViewBindings.findChildViewById(rootView, id);
      if (svDiaText == null) {
        break missingId;
      }

      id = R.id.svDiamonds;
      LinearLayout svDiamonds = ViewBindings.findChildViewById(rootView, id);
      if (svDiamonds == null) {
        break missingId;
      }

      id = R.id.svGiftText;
      TextView svGiftText = ViewBindings.findChildViewById(rootView, id);
      if (svGiftText == null) {
        break missingId;
      }

      id = R.id.svGifts;
      LinearLayout svGifts = ViewBindings.findChildViewById(rootView, id);
      if (svGifts == null) {
        break missingId;
      }

      id = R.id.svHint;
      TextView svHint = ViewBindings.findChildViewById(rootView, id);
      if (svHint == null) {
        break missingId;
      }

      id = R.id.svWalBal;
      TextView svWalBal = ViewBindings.findChildViewById(rootView, id);
      if (svWalBal == null) {
        break missingId;
      }

      id = R.id.svWallet;
      LinearLayout svWallet = ViewBindings.findChildViewById(rootView, id);
      if (svWallet == null) {
        break missingId;
      }

      id = R.id.svWeb;
      // A view under this ID that is not a WebView throws ClassCastException at this assignment.
      WebView svWeb = ViewBindings.findChildViewById(rootView, id);
      if (svWeb == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, otherwise this cast throws even though all children were
      // found.
      return new ActivityServiceBinding((LinearLayout) rootView, svBack, svBalText, svBalance,
          svBank, svChain, svDiaText, svDiamonds, svGiftText, svGifts, svHint, svWalBal, svWallet,
          svWeb);
    }
    // Resolves the failing numeric ID to its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Reaches callers of bind and of both inflate overloads, because each inflate ends by calling
    // bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

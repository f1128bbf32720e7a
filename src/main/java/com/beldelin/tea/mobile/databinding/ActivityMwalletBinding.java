/*
 * Binds the views of the activity_mwallet layout to typed public fields so callers can reach each
 * one without a lookup of their own. Both inflate overloads build the view tree from that layout
 * and pass its root to bind. bind finds each required child by ID in a fixed order, and only when
 * every one is present does it create the holder through the private constructor. If a child is
 * absent, bind throws and names the first missing ID in that order, so a holder is never created
 * with a null field.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class ActivityMwalletBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it is the same view that was passed to bind, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mwBack;

  @NonNull
  public final Button mwBtnQrcode;

  @NonNull
  public final Button mwBtnTransfer;

  @NonNull
  public final TextView mwChainInfo;

  @NonNull
  public final RecyclerView mwChainRv;

  @NonNull
  public final TextView mwChapiao;

  @NonNull
  public final TextView mwGongfen;

  @NonNull
  public final NestedScrollView mwPaneChain;

  @NonNull
  public final NestedScrollView mwPaneWallet;

  @NonNull
  public final TextView mwSupply;

  @NonNull
  public final TextView mwTabChain;

  @NonNull
  public final TextView mwTabWallet;

  @NonNull
  public final LinearLayout mwTabs;

  @NonNull
  public final TextView mwTitle;

  @NonNull
  public final RecyclerView mwTxRv;

  private ActivityMwalletBinding(@NonNull LinearLayout rootView, @NonNull TextView mwBack,
      @NonNull Button mwBtnQrcode, @NonNull Button mwBtnTransfer, @NonNull TextView mwChainInfo,
      @NonNull RecyclerView mwChainRv, @NonNull TextView mwChapiao, @NonNull TextView mwGongfen,
      @NonNull NestedScrollView mwPaneChain, @NonNull NestedScrollView mwPaneWallet,
      @NonNull TextView mwSupply, @NonNull TextView mwTabChain, @NonNull TextView mwTabWallet,
      @NonNull LinearLayout mwTabs, @NonNull TextView mwTitle, @NonNull RecyclerView mwTxRv) {
    this.rootView = rootView;
    this.mwBack = mwBack;
    this.mwBtnQrcode = mwBtnQrcode;
    this.mwBtnTransfer = mwBtnTransfer;
    this.mwChainInfo = mwChainInfo;
    this.mwChainRv = mwChainRv;
    this.mwChapiao = mwChapiao;
    this.mwGongfen = mwGongfen;
    this.mwPaneChain = mwPaneChain;
    this.mwPaneWallet = mwPaneWallet;
    this.mwSupply = mwSupply;
    this.mwTabChain = mwTabChain;
    this.mwTabWallet = mwTabWallet;
    this.mwTabs = mwTabs;
    this.mwTitle = mwTitle;
    this.mwTxRv = mwTxRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so any layout_* attributes on the layout's root are
   * not turned into layout params.
   */
  @NonNull
  public static ActivityMwalletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMwalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout's own root instead of parent, which bind
    // needs; parent, when given, is still used to build the root's layout params, and attaching is
    // done by hand just below.
    View root = inflater.inflate(R.layout.activity_mwallet, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMwalletBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each break skips the rest of the block, including the constructor, and lands on the error
    // path after it; checks run in field order and stop at the first gap, so for example a missing
    // mwChainRv leaves id as R.id.mwChainRv and mwChapiao onward is never looked up.
    missingId: {
      id = R.id.mwBack;
      // findChildViewById searches the children of rootView and their descendants, so rootView's
      // own ID is not matched; the result is cast to the local's type, and a view of another class
      // under this ID throws ClassCastException.
      TextView mwBack = ViewBindings.findChildViewById(rootView, id);
      if (mwBack == null) {
        break missingId;
      }

      id = R.id.mwBtnQrcode;
      Button mwBtnQrcode = ViewBindings.findChildViewById(rootView, id);
      if (mwBtnQrcode == null) {
        break missingId;
      }

      id = R.id.mwBtnTransfer;
      Button mwBtnTransfer = ViewBindings.findChildViewById(rootView, id);
      if (mwBtnTransfer == null) {
        break missingId;
      }

      id = R.id.mwChainInfo;
      TextView mwChainInfo = ViewBindings.findChildViewById(rootView, id);
      if (mwChainInfo == null) {
        break missingId;
      }

      id = R.id.mwChainRv;
      RecyclerView mwChainRv = ViewBindings.findChildViewById(rootView, id);
      if (mwChainRv == null) {
        break missingId;
      }

      id = R.id.mwChapiao;
      TextView mwChapiao = ViewBindings.findChildViewById(rootView, id);
      if (mwChapiao == null) {
        break missingId;
      }

      id = R.id.mwGongfen;
      TextView mwGongfen = ViewBindings.findChildViewById(rootView, id);
      if (mwGongfen == null) {
        break missingId;
      }

      id = R.id.mwPaneChain;
      NestedScrollView mwPaneChain = ViewBindings.findChildViewById(rootView, id);
      if (mwPaneChain == null) {
        break missingId;
      }

      id = R.id.mwPaneWallet;
      NestedScrollView mwPaneWallet = ViewBindings.findChildViewById(rootView, id);
      if (mwPaneWallet == null) {
        break missingId;
      }

      id = R.id.mwSupply;
      TextView mwSupply = ViewBindings.findChildViewById(rootView, id);
      if (mwSupply == null) {
        break missingId;
      }

      id = R.id.mwTabChain;
      TextView mwTabChain = ViewBindings.findChildViewById(rootView, id);
      if (mwTabChain == null) {
        break missingId;
      }

      id = R.id.mwTabWallet;
      TextView mwTabWallet = ViewBindings.findChildViewById(rootView, id);
      if (mwTabWallet == null) {
        break missingId;
      }

      id = R.id.mwTabs;
      LinearLayout mwTabs = ViewBindings.findChildViewById(rootView, id);
      if (mwTabs == null) {
        break missingId;
      }

      id = R.id.mwTitle;
      TextView mwTitle = ViewBindings.findChildViewById(rootView, id);
      if (mwTitle == null) {
        break missingId;
      }

      id = R.id.mwTxRv;
      RecyclerView mwTxRv = ViewBindings.findChildViewById(rootView, id);
      if (mwTxRv == null) {
        break missingId;
      }

      // The cast needs the passed view to be a LinearLayout; any other root type throws
      // ClassCastException here, after all lookups have succeeded.
      return new ActivityMwalletBinding((LinearLayout) rootView, mwBack, mwBtnQrcode, mwBtnTransfer,
          mwChainInfo, mwChainRv, mwChapiao, mwGongfen, mwPaneChain, mwPaneWallet, mwSupply,
          mwTabChain, mwTabWallet, mwTabs, mwTitle, mwTxRv);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message names the
    // view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // This exception reaches callers of bind and of either inflate overload alike, since both
    // inflate methods end in bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

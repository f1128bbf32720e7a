/*
 * Wraps the inflated gift panel tree and exposes seven named children as final fields, among them
 * a RecyclerView and a HorizontalScrollView, so callers reach each view without repeated lookups.
 * Both inflate overloads read R.layout.dialog_gift_panel and route the root through bind. bind
 * resolves every child in a fixed order and throws on the first one absent. Only after all seven
 * are found does it call the private constructor, so no field of an instance is null.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

public final class DialogGiftPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView giftBalance;

  @NonNull
  public final LinearLayout giftBalanceChip;

  /**
   * Only the RecyclerView reference is captured; this class sets neither an adapter nor a layout
   * manager on it.
   */
  @NonNull
  public final RecyclerView giftGrid;

  @NonNull
  public final TextView giftSelectedName;

  @NonNull
  public final Button giftSend;

  @NonNull
  public final LinearLayout giftTabs;

  @NonNull
  public final HorizontalScrollView giftTabsScroll;

  private DialogGiftPanelBinding(@NonNull LinearLayout rootView, @NonNull TextView giftBalance,
      @NonNull LinearLayout giftBalanceChip, @NonNull RecyclerView giftGrid,
      @NonNull TextView giftSelectedName, @NonNull Button giftSend, @NonNull LinearLayout giftTabs,
      @NonNull HorizontalScrollView giftTabsScroll) {
    this.rootView = rootView;
    this.giftBalance = giftBalance;
    this.giftBalanceChip = giftBalanceChip;
    this.giftGrid = giftGrid;
    this.giftSelectedName = giftSelectedName;
    this.giftSend = giftSend;
    this.giftTabs = giftTabs;
    this.giftTabsScroll = giftTabsScroll;
  }

  /**
   * Declared to return LinearLayout rather than the View the interface names, so callers get the
   * narrower type without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGiftPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not turned into layout params and the
    // returned tree is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGiftPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding the view afterwards gives the root layout
    // params from parent either way; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_gift_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGiftPanelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the listed order and the first null jumps to the error path. With giftGrid
    // missing, giftBalance and giftBalanceChip were found but are dropped, and id still equals
    // R.id.giftGrid for the message.
    missingId: {
      id = R.id.giftBalance;
      TextView giftBalance = ViewBindings.findChildViewById(rootView, id);
      if (giftBalance == null) {
        break missingId;
      }

      id = R.id.giftBalanceChip;
      LinearLayout giftBalanceChip = ViewBindings.findChildViewById(rootView, id);
      if (giftBalanceChip == null) {
        break missingId;
      }

      id = R.id.giftGrid;
      RecyclerView giftGrid = ViewBindings.findChildViewById(rootView, id);
      if (giftGrid == null) {
        break missingId;
      }

      id = R.id.giftSelectedName;
      TextView giftSelectedName = ViewBindings.findChildViewById(rootView, id);
      if (giftSelectedName == null) {
        break missingId;
      }

      id = R.id.giftSend;
      Button giftSend = ViewBindings.findChildViewById(rootView, id);
      if (giftSend == null) {
        break missingId;
      }

      id = R.id.giftTabs;
      LinearLayout giftTabs = ViewBindings.findChildViewById(rootView, id);
      if (giftTabs == null) {
        break missingId;
      }

      id = R.id.giftTabsScroll;
      HorizontalScrollView giftTabsScroll = ViewBindings.findChildViewById(rootView, id);
      if (giftTabsScroll == null) {
        break missingId;
      }

      // The cast is reached only after all seven lookups succeed, so a root of another type fails
      // with ClassCastException instead of the missing-view message.
      return new DialogGiftPanelBinding((LinearLayout) rootView, giftBalance, giftBalanceChip,
          giftGrid, giftSelectedName, giftSend, giftTabs, giftTabsScroll);
    }
    // Reached only through a break; the String may reuse the block label's name because Java keeps
    // labels and local variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

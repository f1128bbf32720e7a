/*
 * Binds the item_msg layout, whose LinearLayout root is exposed together with twenty-five public
 * view fields. Twenty-four of those are found as children by id, and one, row, is the root itself.
 * inflate builds the tree and passes it to bind, which looks the children up in one fixed sequence
 * and throws on the first one absent. A successfully built instance therefore never holds a null
 * field. getRoot and row refer to the same object.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.beldelin.tea.mobile.fix.R;

public final class ItemMsgBinding implements ViewBinding {
  /**
   * The root as passed to the constructor; bind always passes the same object here as for row.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the child that bind found under the same-named id, except row, which
   * is the root.
   */
  @NonNull
  public final FrameLayout avatarWrapLeft;

  @NonNull
  public final FrameLayout avatarWrapRight;

  @NonNull
  public final LinearLayout bubbleHost;

  @NonNull
  public final LinearLayout contentWrap;

  @NonNull
  public final LinearLayout giftCard;

  @NonNull
  public final ShapeableImageView imgAvatarL;

  @NonNull
  public final ShapeableImageView imgAvatarR;

  @NonNull
  public final ImageView imgMsg;

  @NonNull
  public final LinearLayout redPacketCard;

  /**
   * Not a separate child: bind fills it by casting rootView, so row and getRoot() are the same
   * object for every instance.
   */
  @NonNull
  public final LinearLayout row;

  @NonNull
  public final TextView tvAvatarLetterL;

  @NonNull
  public final TextView tvAvatarLetterR;

  @NonNull
  public final TextView tvGiftIcon;

  @NonNull
  public final TextView tvGiftName;

  @NonNull
  public final TextView tvGiftSub;

  @NonNull
  public final TextView tvMediaLabel;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final TextView tvMsgTime;

  @NonNull
  public final TextView tvRpIcon;

  @NonNull
  public final TextView tvRpNote;

  @NonNull
  public final TextView tvRpSub;

  @NonNull
  public final TextView tvSender;

  @NonNull
  public final TextView tvVoiceDur;

  @NonNull
  public final TextView tvVoiceIcon;

  @NonNull
  public final LinearLayout voiceBar;

  /**
   * Argument order must match the bind call exactly. With fourteen consecutive TextView
   * parameters, a swap would still compile and put views in the wrong fields.
   */
  private ItemMsgBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout avatarWrapLeft,
      @NonNull FrameLayout avatarWrapRight, @NonNull LinearLayout bubbleHost,
      @NonNull LinearLayout contentWrap, @NonNull LinearLayout giftCard,
      @NonNull ShapeableImageView imgAvatarL, @NonNull ShapeableImageView imgAvatarR,
      @NonNull ImageView imgMsg, @NonNull LinearLayout redPacketCard, @NonNull LinearLayout row,
      @NonNull TextView tvAvatarLetterL, @NonNull TextView tvAvatarLetterR,
      @NonNull TextView tvGiftIcon, @NonNull TextView tvGiftName, @NonNull TextView tvGiftSub,
      @NonNull TextView tvMediaLabel, @NonNull TextView tvMsg, @NonNull TextView tvMsgTime,
      @NonNull TextView tvRpIcon, @NonNull TextView tvRpNote, @NonNull TextView tvRpSub,
      @NonNull TextView tvSender, @NonNull TextView tvVoiceDur, @NonNull TextView tvVoiceIcon,
      @NonNull LinearLayout voiceBar) {
    this.rootView = rootView;
    this.avatarWrapLeft = avatarWrapLeft;
    this.avatarWrapRight = avatarWrapRight;
    this.bubbleHost = bubbleHost;
    this.contentWrap = contentWrap;
    this.giftCard = giftCard;
    this.imgAvatarL = imgAvatarL;
    this.imgAvatarR = imgAvatarR;
    this.imgMsg = imgMsg;
    this.redPacketCard = redPacketCard;
    this.row = row;
    this.tvAvatarLetterL = tvAvatarLetterL;
    this.tvAvatarLetterR = tvAvatarLetterR;
    this.tvGiftIcon = tvGiftIcon;
    this.tvGiftName = tvGiftName;
    this.tvGiftSub = tvGiftSub;
    this.tvMediaLabel = tvMediaLabel;
    this.tvMsg = tvMsg;
    this.tvMsgTime = tvMsgTime;
    this.tvRpIcon = tvRpIcon;
    this.tvRpNote = tvRpNote;
    this.tvRpSub = tvRpSub;
    this.tvSender = tvSender;
    this.tvVoiceDur = tvVoiceDur;
    this.tvVoiceIcon = tvVoiceIcon;
    this.voiceBar = voiceBar;
  }

  /**
   * Returns the root typed as LinearLayout; the same object is reachable as row.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false, so the inflater only borrows the parent's layout params. addView below
    // attaches, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_msg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Twenty-four child lookups run in the order the fields are declared, with row slotted in
   * without a search. Any absent view ends the block, and the remaining lookups are not tried.
   */
  @NonNull
  public static ItemMsgBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each find searches only below rootView, so a view with one of these ids outside the root's
      // subtree is not found here.
      id = R.id.avatarWrapLeft;
      FrameLayout avatarWrapLeft = ViewBindings.findChildViewById(rootView, id);
      if (avatarWrapLeft == null) {
        break missingId;
      }

      id = R.id.avatarWrapRight;
      FrameLayout avatarWrapRight = ViewBindings.findChildViewById(rootView, id);
      if (avatarWrapRight == null) {
        break missingId;
      }

      id = R.id.bubbleHost;
      LinearLayout bubbleHost = ViewBindings.findChildViewById(rootView, id);
      if (bubbleHost == null) {
        break missingId;
      }

      id = R.id.contentWrap;
      LinearLayout contentWrap = ViewBindings.findChildViewById(rootView, id);
      if (contentWrap == null) {
        break missingId;
      }

      id = R.id.giftCard;
      LinearLayout giftCard = ViewBindings.findChildViewById(rootView, id);
      if (giftCard == null) {
        break missingId;
      }

      id = R.id.imgAvatarL;
      ShapeableImageView imgAvatarL = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatarL == null) {
        break missingId;
      }

      id = R.id.imgAvatarR;
      ShapeableImageView imgAvatarR = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatarR == null) {
        break missingId;
      }

      id = R.id.imgMsg;
      ImageView imgMsg = ViewBindings.findChildViewById(rootView, id);
      if (imgMsg == null) {
        break missingId;
      }

      id = R.id.redPacketCard;
      LinearLayout redPacketCard = ViewBindings.findChildViewById(rootView, id);
      if (redPacketCard == null) {
        break missingId;
      }

      // Taken by cast instead of a lookup because row is the root itself. Unlike the other fields,
      // it can never be the id named in the exception, and a root that is not a LinearLayout
      // throws ClassCastException here first.
      LinearLayout row = (LinearLayout) rootView;

      // The cast above left id at redPacketCard. That is harmless, since that view was just found
      // and id is reset here before the next check.
      id = R.id.tvAvatarLetterL;
      TextView tvAvatarLetterL = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarLetterL == null) {
        break missingId;
      }

      id = R.id.tvAvatarLetterR;
      TextView tvAvatarLetterR = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarLetterR == null) {
        break missingId;
      }

      id = R.id.tvGiftIcon;
      TextView tvGiftIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvGiftIcon == null) {
        break missingId;
      }

      id = R.id.tvGiftName;
      TextView tvGiftName = ViewBindings.findChildViewById(rootView, id);
      if (tvGiftName == null) {
        break missingId;
      }

      id = R.id.tvGiftSub;
      TextView tvGiftSub = ViewBindings.findChildViewById(rootView, id);
      if (tvGiftSub == null) {
        break missingId;
      }

      id = R.id.tvMediaLabel;
      TextView tvMediaLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaLabel == null) {
        break missingId;
      }

      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.tvMsgTime;
      TextView tvMsgTime = ViewBindings.findChildViewById(rootView, id);
      if (tvMsgTime == null) {
        break missingId;
      }

      id = R.id.tvRpIcon;
      TextView tvRpIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvRpIcon == null) {
        break missingId;
      }

      id = R.id.tvRpNote;
      TextView tvRpNote = ViewBindings.findChildViewById(rootView, id);
      if (tvRpNote == null) {
        break missingId;
      }

      id = R.id.tvRpSub;
      TextView tvRpSub = ViewBindings.findChildViewById(rootView, id);
      if (tvRpSub == null) {
        break missingId;
      }

      id = R.id.tvSender;
      TextView tvSender = ViewBindings.findChildViewById(rootView, id);
      if (tvSender == null) {
        break missingId;
      }

      id = R.id.tvVoiceDur;
      TextView tvVoiceDur = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceDur == null) {
        break missingId;
      }

      id = R.id.tvVoiceIcon;
      TextView tvVoiceIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceIcon == null) {
        break missingId;
      }

      // Last check; reaching it means the twenty-three lookups before it all succeeded.
      id = R.id.voiceBar;
      LinearLayout voiceBar = ViewBindings.findChildViewById(rootView, id);
      if (voiceBar == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; rootView and row are passed the same
      // object.
      return new ItemMsgBinding((LinearLayout) rootView, avatarWrapLeft, avatarWrapRight, bubbleHost,
          contentWrap, giftCard, imgAvatarL, imgAvatarR, imgMsg, redPacketCard, row, tvAvatarLetterL,
          tvAvatarLetterR, tvGiftIcon, tvGiftName, tvGiftSub, tvMediaLabel, tvMsg, tvMsgTime, tvRpIcon,
          tvRpNote, tvRpSub, tvSender, tvVoiceDur, tvVoiceIcon, voiceBar);
    }
    // Reached only via break, with id set to whichever lookup failed. For example, if tvMsgTime
    // and voiceBar are both absent, it names tvMsgTime, since that is searched first.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name, not the bare int, so the failing view can be
    // identified from the exception text.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

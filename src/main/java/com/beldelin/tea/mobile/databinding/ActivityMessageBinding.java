/*
 * Binds the activity_message layout to typed, final view fields so callers can reach each view
 * without repeated id lookups. Both inflate overloads inflate the layout and pass its root to
 * bind. bind looks up all 28 child views by id in a fixed order, and only when every lookup
 * succeeds does it call the private constructor. Each reference is assigned once there, so a
 * binding either holds every view or is never built. If a view is absent, bind throws and names
 * the first id it could not find.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.beldelin.tea.mobile.fix.R;

/**
 * Implements ViewBinding, so getRoot can be used wherever a ViewBinding's root view is expected.
 */
public final class ActivityMessageBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot. Its type is LinearLayout because bind casts the
   * inflated root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton audioBtn;

  @NonNull
  public final AppCompatButton btnBack;

  @NonNull
  public final AppCompatButton btnMore;

  /**
   * The dissolve group mixes LinearLayout, TextView and MaterialButton fields. Each field's type
   * must match the widget class that the layout declares under that id, or bind fails while
   * casting.
   */
  @NonNull
  public final LinearLayout dissolveActs;

  @NonNull
  public final LinearLayout dissolveCard;

  @NonNull
  public final TextView dissolveInfo;

  @NonNull
  public final MaterialButton dissolveNoBtn;

  @NonNull
  public final MaterialButton dissolveProposeBtn;

  @NonNull
  public final TextView dissolveTitle;

  @NonNull
  public final TextView dissolveVoted;

  @NonNull
  public final MaterialButton dissolveYesBtn;

  @NonNull
  public final AppCompatButton emotionBtn;

  @NonNull
  public final RecyclerView emotionPanel;

  @NonNull
  public final RecyclerView messagesRv;

  @NonNull
  public final EditText msgInput;

  @NonNull
  public final Button pkgFile;

  @NonNull
  public final Button pkgGift;

  @NonNull
  public final Button pkgLoc;

  @NonNull
  public final Button pkgPic;

  @NonNull
  public final Button pkgRed;

  @NonNull
  public final Button pkgStar;

  @NonNull
  public final Button pkgVideo;

  @NonNull
  public final Button pkgVideoCall;

  @NonNull
  public final Button pkgVoiceCall;

  @NonNull
  public final AppCompatButton plusBtn;

  @NonNull
  public final GridLayout plusPanel;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final AppCompatButton voiceBtn;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ActivityMessageBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton audioBtn,
      @NonNull AppCompatButton btnBack, @NonNull AppCompatButton btnMore,
      @NonNull LinearLayout dissolveActs, @NonNull LinearLayout dissolveCard,
      @NonNull TextView dissolveInfo, @NonNull MaterialButton dissolveNoBtn,
      @NonNull MaterialButton dissolveProposeBtn, @NonNull TextView dissolveTitle,
      @NonNull TextView dissolveVoted, @NonNull MaterialButton dissolveYesBtn,
      @NonNull AppCompatButton emotionBtn, @NonNull RecyclerView emotionPanel,
      @NonNull RecyclerView messagesRv, @NonNull EditText msgInput, @NonNull Button pkgFile,
      @NonNull Button pkgGift, @NonNull Button pkgLoc, @NonNull Button pkgPic,
      @NonNull Button pkgRed, @NonNull Button pkgStar, @NonNull Button pkgVideo,
      @NonNull Button pkgVideoCall, @NonNull Button pkgVoiceCall, @NonNull AppCompatButton plusBtn,
      @NonNull GridLayout plusPanel, @NonNull TextView tvTitle, @NonNull AppCompatButton voiceBtn) {
    this.rootView = rootView;
    this.audioBtn = audioBtn;
    this.btnBack = btnBack;
    this.btnMore = btnMore;
    this.dissolveActs = dissolveActs;
    this.dissolveCard = dissolveCard;
    this.dissolveInfo = dissolveInfo;
    this.dissolveNoBtn = dissolveNoBtn;
    this.dissolveProposeBtn = dissolveProposeBtn;
    this.dissolveTitle = dissolveTitle;
    this.dissolveVoted = dissolveVoted;
    this.dissolveYesBtn = dissolveYesBtn;
    this.emotionBtn = emotionBtn;
    this.emotionPanel = emotionPanel;
    this.messagesRv = messagesRv;
    this.msgInput = msgInput;
    this.pkgFile = pkgFile;
    this.pkgGift = pkgGift;
    this.pkgLoc = pkgLoc;
    this.pkgPic = pkgPic;
    this.pkgRed = pkgRed;
    this.pkgStar = pkgStar;
    this.pkgVideo = pkgVideo;
    this.pkgVideoCall = pkgVideoCall;
    this.pkgVoiceCall = pkgVoiceCall;
    this.plusBtn = plusBtn;
    this.plusPanel = plusPanel;
    this.tvTitle = tvTitle;
    this.voiceBtn = voiceBtn;
  }

  /**
   * Returns the same LinearLayout that bind received, without looking anything up again.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. Without a parent, the root's layout_ attributes
   * cannot be turned into LayoutParams.
   */
  @NonNull
  public static ActivityMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attach set to false and adds the view afterwards. This keeps bind
   * receiving the layout's own root: inflating with attach set to true would return the parent
   * instead.
   */
  @NonNull
  public static ActivityMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here, even unattached, lets the inflater build LayoutParams for the root that
    // suit the parent's type.
    View root = inflater.inflate(R.layout.activity_message, parent, false);
    // Passing true with a null parent throws a NullPointerException at addView, so a null parent
    // must come with false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMessageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The labeled block sends every failed lookup to one error path. The checks run in field
    // order, so if both pkgGift and tvTitle are absent, only pkgGift is reported, because its
    // check comes first.
    missingId: {
      id = R.id.audioBtn;
      // findChildViewById searches the views under rootView and returns null when nothing matches.
      // Its result is cast to the declared type, so a widget of another class under this id throws
      // ClassCastException here instead of returning null.
      AppCompatButton audioBtn = ViewBindings.findChildViewById(rootView, id);
      if (audioBtn == null) {
        break missingId;
      }

      // Each step sets id before its lookup, so the error path always sees the id of the lookup
      // that just failed.
      id = R.id.btnBack;
      AppCompatButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMore;
      AppCompatButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.dissolveActs;
      LinearLayout dissolveActs = ViewBindings.findChildViewById(rootView, id);
      if (dissolveActs == null) {
        break missingId;
      }

      id = R.id.dissolveCard;
      LinearLayout dissolveCard = ViewBindings.findChildViewById(rootView, id);
      if (dissolveCard == null) {
        break missingId;
      }

      id = R.id.dissolveInfo;
      TextView dissolveInfo = ViewBindings.findChildViewById(rootView, id);
      if (dissolveInfo == null) {
        break missingId;
      }

      id = R.id.dissolveNoBtn;
      MaterialButton dissolveNoBtn = ViewBindings.findChildViewById(rootView, id);
      if (dissolveNoBtn == null) {
        break missingId;
      }

      id = R.id.dissolveProposeBtn;
      MaterialButton dissolveProposeBtn = ViewBindings.findChildViewById(rootView, id);
      if (dissolveProposeBtn == null) {
        break missingId;
      }

      id = R.id.dissolveTitle;
      TextView dissolveTitle = ViewBindings.findChildViewById(rootView, id);
      if (dissolveTitle == null) {
        break missingId;
      }

      id = R.id.dissolveVoted;
      TextView dissolveVoted = ViewBindings.findChildViewById(rootView, id);
      if (dissolveVoted == null) {
        break missingId;
      }

      id = R.id.dissolveYesBtn;
      MaterialButton dissolveYesBtn = ViewBindings.findChildViewById(rootView, id);
      if (dissolveYesBtn == null) {
        break missingId;
      }

      id = R.id.emotionBtn;
      AppCompatButton emotionBtn = ViewBindings.findChildViewById(rootView, id);
      if (emotionBtn == null) {
        break missingId;
      }

      id = R.id.emotionPanel;
      RecyclerView emotionPanel = ViewBindings.findChildViewById(rootView, id);
      if (emotionPanel == null) {
        break missingId;
      }

      id = R.id.messagesRv;
      RecyclerView messagesRv = ViewBindings.findChildViewById(rootView, id);
      if (messagesRv == null) {
        break missingId;
      }

      id = R.id.msgInput;
      EditText msgInput = ViewBindings.findChildViewById(rootView, id);
      if (msgInput == null) {
        break missingId;
      }

      // The nine pkg views are typed as plain Button, unlike the AppCompatButton and
      // MaterialButton fields. Code that uses them through this binding can rely only on Button's
      // members.
      id = R.id.pkgFile;
      Button pkgFile = ViewBindings.findChildViewById(rootView, id);
      if (pkgFile == null) {
        break missingId;
      }

      id = R.id.pkgGift;
      Button pkgGift = ViewBindings.findChildViewById(rootView, id);
      if (pkgGift == null) {
        break missingId;
      }

      id = R.id.pkgLoc;
      Button pkgLoc = ViewBindings.findChildViewById(rootView, id);
      if (pkgLoc == null) {
        break missingId;
      }

      id = R.id.pkgPic;
      Button pkgPic = ViewBindings.findChildViewById(rootView, id);
      if (pkgPic == null) {
        break missingId;
      }

      id = R.id.pkgRed;
      Button pkgRed = ViewBindings.findChildViewById(rootView, id);
      if (pkgRed == null) {
        break missingId;
      }

      id = R.id.pkgStar;
      Button pkgStar = ViewBindings.findChildViewById(rootView, id);
      if (pkgStar == null) {
        break missingId;
      }

      id = R.id.pkgVideo;
      Button pkgVideo = ViewBindings.findChildViewById(rootView, id);
      if (pkgVideo == null) {
        break missingId;
      }

      id = R.id.pkgVideoCall;
      Button pkgVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (pkgVideoCall == null) {
        break missingId;
      }

      id = R.id.pkgVoiceCall;
      Button pkgVoiceCall = ViewBindings.findChildViewById(rootView, id);
      if (pkgVoiceCall == null) {
        break missingId;
      }

      id = R.id.plusBtn;
      AppCompatButton plusBtn = ViewBindings.findChildViewById(rootView, id);
      if (plusBtn == null) {
        break missingId;
      }

      id = R.id.plusPanel;
      GridLayout plusPanel = ViewBindings.findChildViewById(rootView, id);
      if (plusPanel == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This is the last required lookup. Passing it means none of the 28 references can be null
      // at the constructor call.
      id = R.id.voiceBtn;
      AppCompatButton voiceBtn = ViewBindings.findChildViewById(rootView, id);
      if (voiceBtn == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast throws ClassCastException if the
      // layout's root is not a LinearLayout.
      return new ActivityMessageBinding((LinearLayout) rootView, audioBtn, btnBack, btnMore,
          dissolveActs, dissolveCard, dissolveInfo, dissolveNoBtn, dissolveProposeBtn, dissolveTitle,
          dissolveVoted, dissolveYesBtn, emotionBtn, emotionPanel, messagesRv, msgInput, pkgFile,
          pkgGift, pkgLoc, pkgPic, pkgRed, pkgStar, pkgVideo, pkgVideoCall, pkgVoiceCall, plusBtn,
          plusPanel, tvTitle, voiceBtn);
    }
    // Turns the numeric id left by the failed step into its resource name. For example, if
    // msgInput is the first absent view, id still holds R.id.msgInput and the message names that
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never get a binding with an absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

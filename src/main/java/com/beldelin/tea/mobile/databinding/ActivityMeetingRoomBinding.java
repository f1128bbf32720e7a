/*
 * Gives typed access to the fourteen child views of the activity_meeting_room layout, held
 * together with its LinearLayout root. Inflation always goes through bind, which looks up each id
 * in declaration order. The instance is built only after every lookup succeeds. A missing id stops
 * the process with a NullPointerException naming that id, so no caller receives a binding with an
 * unset field.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
 * Stores references only; the views stay part of their own tree. The private constructor keeps
 * bind as the sole way to get an instance.
 */
public final class ActivityMeetingRoomBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnEndMeeting;

  @NonNull
  public final MaterialButton btnLeaveRoom;

  @NonNull
  public final AppCompatButton btnRoomBack;

  @NonNull
  public final AppCompatButton btnRoomInfo;

  @NonNull
  public final EditText etRoomChat;

  @NonNull
  public final RecyclerView roomChatRv;

  @NonNull
  public final AppCompatButton roomEmotionBtn;

  @NonNull
  public final RecyclerView roomEmotionPanel;

  @NonNull
  public final LinearLayout roomEndBar;

  @NonNull
  public final RecyclerView roomMembersRv;

  @NonNull
  public final AppCompatButton roomPlusBtn;

  @NonNull
  public final TextView tvChatTitle;

  @NonNull
  public final TextView tvMembersTitle;

  @NonNull
  public final TextView tvRoomTitle;

  /**
   * Assignments only; argument checks are done by bind before this is reached.
   */
  private ActivityMeetingRoomBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnEndMeeting, @NonNull MaterialButton btnLeaveRoom,
      @NonNull AppCompatButton btnRoomBack, @NonNull AppCompatButton btnRoomInfo,
      @NonNull EditText etRoomChat, @NonNull RecyclerView roomChatRv,
      @NonNull AppCompatButton roomEmotionBtn, @NonNull RecyclerView roomEmotionPanel,
      @NonNull LinearLayout roomEndBar, @NonNull RecyclerView roomMembersRv,
      @NonNull AppCompatButton roomPlusBtn, @NonNull TextView tvChatTitle,
      @NonNull TextView tvMembersTitle, @NonNull TextView tvRoomTitle) {
    this.rootView = rootView;
    this.btnEndMeeting = btnEndMeeting;
    this.btnLeaveRoom = btnLeaveRoom;
    this.btnRoomBack = btnRoomBack;
    this.btnRoomInfo = btnRoomInfo;
    this.etRoomChat = etRoomChat;
    this.roomChatRv = roomChatRv;
    this.roomEmotionBtn = roomEmotionBtn;
    this.roomEmotionPanel = roomEmotionPanel;
    this.roomEndBar = roomEndBar;
    this.roomMembersRv = roomMembersRv;
    this.roomPlusBtn = roomPlusBtn;
    this.tvChatTitle = tvChatTitle;
    this.tvMembersTitle = tvMembersTitle;
    this.tvRoomTitle = tvRoomTitle;
  }

  /**
   * Returns the LinearLayout given to bind, the top of the tree that the other fields' views were
   * found under.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMeetingRoomBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and a false flag, the root is returned detached and without
    // container-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeetingRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the call return the layout root rather than parent,
    // and bind must receive that root. The parent argument still lets the inflater create matching
    // layout parameters.
    View root = inflater.inflate(R.layout.activity_meeting_room, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the add, so if a view is missing the exception is thrown while root remains
    // inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMeetingRoomBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's resource ID.
    int id;
    // Each break leaves id pointing at the failed lookup. For example, with roomEndBar missing,
    // the first eight views resolve, the ninth lookup breaks, and the five lookups after it are
    // skipped.
    missingId: {
      id = R.id.btnEndMeeting;
      // A view with this id but of another class fails here with ClassCastException, not through
      // the null check.
      MaterialButton btnEndMeeting = ViewBindings.findChildViewById(rootView, id);
      if (btnEndMeeting == null) {
        break missingId;
      }

      id = R.id.btnLeaveRoom;
      MaterialButton btnLeaveRoom = ViewBindings.findChildViewById(rootView, id);
      if (btnLeaveRoom == null) {
        break missingId;
      }

      id = R.id.btnRoomBack;
      AppCompatButton btnRoomBack = ViewBindings.findChildViewById(rootView, id);
      if (btnRoomBack == null) {
        break missingId;
      }

      id = R.id.btnRoomInfo;
      AppCompatButton btnRoomInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnRoomInfo == null) {
        break missingId;
      }

      id = R.id.etRoomChat;
      EditText etRoomChat = ViewBindings.findChildViewById(rootView, id);
      if (etRoomChat == null) {
        break missingId;
      }

      id = R.id.roomChatRv;
      RecyclerView roomChatRv = ViewBindings.findChildViewById(rootView, id);
      if (roomChatRv == null) {
        break missingId;
      }

      id = R.id.roomEmotionBtn;
      AppCompatButton roomEmotionBtn = ViewBindings.findChildViewById(rootView, id);
      if (roomEmotionBtn == null) {
        break missingId;
      }

      id = R.id.roomEmotionPanel;
      RecyclerView roomEmotionPanel = ViewBindings.findChildViewById(rootView, id);
      if (roomEmotionPanel == null) {
        break missingId;
      }

      id = R.id.roomEndBar;
      LinearLayout roomEndBar = ViewBindings.findChildViewById(rootView, id);
      if (roomEndBar == null) {
        break missingId;
      }

      id = R.id.roomMembersRv;
      RecyclerView roomMembersRv = ViewBindings.findChildViewById(rootView, id);
      if (roomMembersRv == null) {
        break missingId;
      }

      id = R.id.roomPlusBtn;
      AppCompatButton roomPlusBtn = ViewBindings.findChildViewById(rootView, id);
      if (roomPlusBtn == null) {
        break missingId;
      }

      id = R.id.tvChatTitle;
      TextView tvChatTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChatTitle == null) {
        break missingId;
      }

      id = R.id.tvMembersTitle;
      TextView tvMembersTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMembersTitle == null) {
        break missingId;
      }

      id = R.id.tvRoomTitle;
      TextView tvRoomTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRoomTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout and throws ClassCastException otherwise,
      // even after all fourteen lookups succeed.
      return new ActivityMeetingRoomBinding((LinearLayout) rootView, btnEndMeeting, btnLeaveRoom,
          btnRoomBack, btnRoomInfo, etRoomChat, roomChatRv, roomEmotionBtn, roomEmotionPanel,
          roomEndBar, roomMembersRv, roomPlusBtn, tvChatTitle, tvMembersTitle, tvRoomTitle);
    }
    // getResourceName yields a package:type/entry string, so the message shows the id's name
    // instead of its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the activity_home layout, so callers reach them through
 * fields instead of repeated id lookups. A caller either inflates the layout with one of the
 * inflate methods or passes an already inflated tree to bind. Both paths end in bind, which looks
 * up each child view by id, checks that it is present and hands them all to the private
 * constructor. Every reference in the result is final and set once, and getRoot returns the top
 * LinearLayout. If any required child view is absent, bind throws instead of returning a partly
 * filled binding.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.beldelin.tea.mobile.fix.R;

/**
 * Implements ViewBinding so code that handles any binding can still ask for the root through
 * getRoot; instances come only from bind, because the constructor is private.
 */
public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Top of the inflated tree; bind casts the view it receives to LinearLayout, so the layout's
   * root must be a LinearLayout or a subclass of it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Marked NonNull like every public field here, because bind refuses to build the binding when
   * the lookup for any of them returns null.
   */
  @NonNull
  public final BottomNavigationView bottomNav;

  /**
   * The four btnCircle fields are typed MaterialCardView, not a button class; the view under each
   * id must be a MaterialCardView or a subclass, or the assignment in bind fails with a
   * ClassCastException.
   */
  @NonNull
  public final MaterialCardView btnCircleCity;

  @NonNull
  public final MaterialCardView btnCircleClan;

  @NonNull
  public final MaterialCardView btnCircleHotspot;

  @NonNull
  public final MaterialCardView btnCircleMeeting;

  /**
   * btnCrashLog and btnLogout are MaterialButton, while the mine* controls further down use the
   * plain android.widget.Button type.
   */
  @NonNull
  public final MaterialButton btnCrashLog;

  /**
   * Typed TextView despite the btn prefix, as is btnMineSettings; code using them sees only
   * TextView methods.
   */
  @NonNull
  public final TextView btnDiscoverPost;

  @NonNull
  public final MaterialButton btnLogout;

  /**
   * btnMineScan, btnMsgAdd and btnMsgSearch are ImageView, so listeners attach to the image view
   * itself.
   */
  @NonNull
  public final ImageView btnMineScan;

  @NonNull
  public final TextView btnMineSettings;

  @NonNull
  public final ImageView btnMsgAdd;

  @NonNull
  public final ImageView btnMsgSearch;

  /**
   * Bound as the RecyclerView alone; the binding sets no adapter or layout manager, so the caller
   * must supply both before any items can appear.
   */
  @NonNull
  public final RecyclerView convosRv;

  /**
   * discoverFeed and discoverHotList are plain LinearLayout containers; the binding adds no
   * children, so their content is what the layout declares plus whatever callers add.
   */
  @NonNull
  public final LinearLayout discoverFeed;

  @NonNull
  public final LinearLayout discoverHotList;

  @NonNull
  public final Button mineAgentApply;

  /**
   * mineAvatar is a TextView and mineAvatarImg an ImageView; both ids must be present in the
   * layout for bind to succeed.
   */
  @NonNull
  public final TextView mineAvatar;

  @NonNull
  public final Button mineAvatarBot;

  @NonNull
  public final ImageView mineAvatarImg;

  @NonNull
  public final Button mineBackup;

  @NonNull
  public final Button mineCheckin;

  @NonNull
  public final Button mineExchange;

  @NonNull
  public final Button mineFiles;

  @NonNull
  public final LinearLayout mineFollowCard;

  @NonNull
  public final LinearLayout mineFollowFollower;

  @NonNull
  public final TextView mineFollowFollowerNum;

  @NonNull
  public final LinearLayout mineFollowFollowing;

  @NonNull
  public final TextView mineFollowFollowingNum;

  /**
   * This is the platform android.widget.GridLayout; a layout that used the androidx GridLayout
   * under this id would fail the cast in bind.
   */
  @NonNull
  public final GridLayout mineGrid;

  @NonNull
  public final TextView mineInviter;

  @NonNull
  public final Button mineLeader;

  @NonNull
  public final Button mineLlm;

  @NonNull
  public final Button minePaypass;

  @NonNull
  public final Button minePosts;

  @NonNull
  public final LinearLayout mineService;

  @NonNull
  public final TextView mineSignature;

  @NonNull
  public final Button mineSpaceImages;

  @NonNull
  public final Button mineStorage;

  @NonNull
  public final Button mineTeam;

  @NonNull
  public final Button mineTickets;

  @NonNull
  public final TextView mineTier;

  @NonNull
  public final TextView mineVerifiedBadge;

  @NonNull
  public final Button mineVerify;

  @NonNull
  public final Button mineVideos;

  @NonNull
  public final LinearLayout msgAddPanel;

  /**
   * The page fields mix ScrollView (pageCity, pageDiscover, pageMine) and LinearLayout
   * (pageMessages), so code that handles all pages alike must work through a common supertype such
   * as View.
   */
  @NonNull
  public final ScrollView pageCity;

  @NonNull
  public final ScrollView pageDiscover;

  @NonNull
  public final LinearLayout pageMessages;

  @NonNull
  public final ScrollView pageMine;

  @NonNull
  public final TextView panGroup;

  @NonNull
  public final TextView panPay;

  @NonNull
  public final TextView panScan;

  @NonNull
  public final TextView teaTitle;

  @NonNull
  public final TextView tvMineUser;

  /**
   * Private, so a binding exists only after bind has checked every view; the parameter order must
   * match the argument order in bind, because many parameters share a type and a swap would still
   * compile.
   */
  private ActivityHomeBinding(@NonNull LinearLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull MaterialCardView btnCircleCity,
      @NonNull MaterialCardView btnCircleClan, @NonNull MaterialCardView btnCircleHotspot,
      @NonNull MaterialCardView btnCircleMeeting, @NonNull MaterialButton btnCrashLog,
      @NonNull TextView btnDiscoverPost, @NonNull MaterialButton btnLogout,
      @NonNull ImageView btnMineScan, @NonNull TextView btnMineSettings,
      @NonNull ImageView btnMsgAdd, @NonNull ImageView btnMsgSearch, @NonNull RecyclerView convosRv,
      @NonNull LinearLayout discoverFeed, @NonNull LinearLayout discoverHotList,
      @NonNull Button mineAgentApply, @NonNull TextView mineAvatar, @NonNull Button mineAvatarBot,
      @NonNull ImageView mineAvatarImg, @NonNull Button mineBackup, @NonNull Button mineCheckin,
      @NonNull Button mineExchange, @NonNull Button mineFiles, @NonNull LinearLayout mineFollowCard,
      @NonNull LinearLayout mineFollowFollower, @NonNull TextView mineFollowFollowerNum,
      @NonNull LinearLayout mineFollowFollowing, @NonNull TextView mineFollowFollowingNum,
      @NonNull GridLayout mineGrid, @NonNull TextView mineInviter, @NonNull Button mineLeader,
      @NonNull Button mineLlm, @NonNull Button minePaypass, @NonNull Button minePosts,
      @NonNull LinearLayout mineService, @NonNull TextView mineSignature,
      @NonNull Button mineSpaceImages, @NonNull Button mineStorage, @NonNull Button mineTeam,
      @NonNull Button mineTickets, @NonNull TextView mineTier, @NonNull TextView mineVerifiedBadge,
      @NonNull Button mineVerify, @NonNull Button mineVideos, @NonNull LinearLayout msgAddPanel,
      @NonNull ScrollView pageCity, @NonNull ScrollView pageDiscover,
      @NonNull LinearLayout pageMessages, @NonNull ScrollView pageMine,
      @NonNull TextView panGroup, @NonNull TextView panPay, @NonNull TextView panScan,
      @NonNull TextView teaTitle, @NonNull TextView tvMineUser) {
    // Plain assignments with no copying or checks; non-null values are guaranteed by bind, not
    // enforced here.
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnCircleCity = btnCircleCity;
    this.btnCircleClan = btnCircleClan;
    this.btnCircleHotspot = btnCircleHotspot;
    this.btnCircleMeeting = btnCircleMeeting;
    this.btnCrashLog = btnCrashLog;
    this.btnDiscoverPost = btnDiscoverPost;
    this.btnLogout = btnLogout;
    this.btnMineScan = btnMineScan;
    this.btnMineSettings = btnMineSettings;
    this.btnMsgAdd = btnMsgAdd;
    this.btnMsgSearch = btnMsgSearch;
    this.convosRv = convosRv;
    this.discoverFeed = discoverFeed;
    this.discoverHotList = discoverHotList;
    this.mineAgentApply = mineAgentApply;
    this.mineAvatar = mineAvatar;
    this.mineAvatarBot = mineAvatarBot;
    this.mineAvatarImg = mineAvatarImg;
    this.mineBackup = mineBackup;
    this.mineCheckin = mineCheckin;
    this.mineExchange = mineExchange;
    this.mineFiles = mineFiles;
    this.mineFollowCard = mineFollowCard;
    this.mineFollowFollower = mineFollowFollower;
    this.mineFollowFollowerNum = mineFollowFollowerNum;
    this.mineFollowFollowing = mineFollowFollowing;
    this.mineFollowFollowingNum = mineFollowFollowingNum;
    this.mineGrid = mineGrid;
    this.mineInviter = mineInviter;
    this.mineLeader = mineLeader;
    this.mineLlm = mineLlm;
    this.minePaypass = minePaypass;
    this.minePosts = minePosts;
    this.mineService = mineService;
    this.mineSignature = mineSignature;
    this.mineSpaceImages = mineSpaceImages;
    this.mineStorage = mineStorage;
    this.mineTeam = mineTeam;
    this.mineTickets = mineTickets;
    this.mineTier = mineTier;
    this.mineVerifiedBadge = mineVerifiedBadge;
    this.mineVerify = mineVerify;
    this.mineVideos = mineVideos;
    this.msgAddPanel = msgAddPanel;
    this.pageCity = pageCity;
    this.pageDiscover = pageDiscover;
    this.pageMessages = pageMessages;
    this.pageMine = pageMine;
    this.panGroup = panGroup;
    this.panPay = panPay;
    this.panScan = panScan;
    this.teaTitle = teaTitle;
    this.tvMineUser = tvMineUser;
  }

  /**
   * Narrows the ViewBinding return type from View to LinearLayout, so callers can use the root
   * without a cast, for example in setContentView.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is then called on it.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachment so that LayoutInflater returns the inflated root itself;
    // with true it would return parent, and bind would then search the wrong tree and cast parent
    // to LinearLayout.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // Attaching by hand after inflation keeps root as the value handed to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a tree inflated from activity_home by any means; the lookups run in a fixed order and
   * stop at the first id that is missing.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so the id of the failed lookup is still readable after a
    // break.
    int id;
    // Labelled block: a break from any null check skips the return and falls through to the throw
    // below, so one error path serves every lookup.
    missingId: {
      // id is reassigned before each lookup, so at a break it holds exactly the id that failed; if
      // bottomNav is found but btnCircleCity is not, id equals R.id.btnCircleCity when control
      // reaches the throw.
      id = R.id.bottomNav;
      // findChildViewById searches only the children of rootView and their descendants, and its
      // generic result is cast to the variable's type, so a view of another type under this id
      // throws ClassCastException instead of returning null.
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnCircleCity;
      // Found views stay in locals until the final return, so a failed bind produces no binding
      // object at all.
      MaterialCardView btnCircleCity = ViewBindings.findChildViewById(rootView, id);
      if (btnCircleCity == null) {
        break missingId;
      }

      id = R.id.btnCircleClan;
      MaterialCardView btnCircleClan = ViewBindings.findChildViewById(rootView, id);
      if (btnCircleClan == null) {
        break missingId;
      }

      id = R.id.btnCircleHotspot;
      MaterialCardView btnCircleHotspot = ViewBindings.findChildViewById(rootView, id);
      if (btnCircleHotspot == null) {
        break missingId;
      }

      id = R.id.btnCircleMeeting;
      MaterialCardView btnCircleMeeting = ViewBindings.findChildViewById(rootView, id);
      if (btnCircleMeeting == null) {
        break missingId;
      }

      id = R.id.btnCrashLog;
      MaterialButton btnCrashLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCrashLog == null) {
        break missingId;
      }

      id = R.id.btnDiscoverPost;
      TextView btnDiscoverPost = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscoverPost == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnMineScan;
      ImageView btnMineScan = ViewBindings.findChildViewById(rootView, id);
      if (btnMineScan == null) {
        break missingId;
      }

      id = R.id.btnMineSettings;
      TextView btnMineSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnMineSettings == null) {
        break missingId;
      }

      id = R.id.btnMsgAdd;
      ImageView btnMsgAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnMsgAdd == null) {
        break missingId;
      }

      id = R.id.btnMsgSearch;
      ImageView btnMsgSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnMsgSearch == null) {
        break missingId;
      }

      // Only the RecyclerView is checked for presence; its adapter and items play no part in
      // whether bind succeeds.
      id = R.id.convosRv;
      RecyclerView convosRv = ViewBindings.findChildViewById(rootView, id);
      if (convosRv == null) {
        break missingId;
      }

      id = R.id.discoverFeed;
      LinearLayout discoverFeed = ViewBindings.findChildViewById(rootView, id);
      if (discoverFeed == null) {
        break missingId;
      }

      id = R.id.discoverHotList;
      LinearLayout discoverHotList = ViewBindings.findChildViewById(rootView, id);
      if (discoverHotList == null) {
        break missingId;
      }

      id = R.id.mineAgentApply;
      Button mineAgentApply = ViewBindings.findChildViewById(rootView, id);
      if (mineAgentApply == null) {
        break missingId;
      }

      id = R.id.mineAvatar;
      TextView mineAvatar = ViewBindings.findChildViewById(rootView, id);
      if (mineAvatar == null) {
        break missingId;
      }

      id = R.id.mineAvatarBot;
      Button mineAvatarBot = ViewBindings.findChildViewById(rootView, id);
      if (mineAvatarBot == null) {
        break missingId;
      }

      id = R.id.mineAvatarImg;
      ImageView mineAvatarImg = ViewBindings.findChildViewById(rootView, id);
      if (mineAvatarImg == null) {
        break missingId;
      }

      id = R.id.mineBackup;
      Button mineBackup = ViewBindings.findChildViewById(rootView, id);
      if (mineBackup == null) {
        break missingId;
      }

      id = R.id.mineCheckin;
      Button mineCheckin = ViewBindings.findChildViewById(rootView, id);
      if (mineCheckin == null) {
        break missingId;
      }

      id = R.id.mineExchange;
      Button mineExchange = ViewBindings.findChildViewById(rootView, id);
      if (mineExchange == null) {
        break missingId;
      }

      id = R.id.mineFiles;
      Button mineFiles = ViewBindings.findChildViewById(rootView, id);
      if (mineFiles == null) {
        break missingId;
      }

      id = R.id.mineFollowCard;
      LinearLayout mineFollowCard = ViewBindings.findChildViewById(rootView, id);
      if (mineFollowCard == null) {
        break missingId;
      }

      id = R.id.mineFollowFollower;
      LinearLayout mineFollowFollower = ViewBindings.findChildViewById(rootView, id);
      if (mineFollowFollower == null) {
        break missingId;
      }

      id = R.id.mineFollowFollowerNum;
      TextView mineFollowFollowerNum = ViewBindings.findChildViewById(rootView, id);
      if (mineFollowFollowerNum == null) {
        break missingId;
      }

      id = R.id.mineFollowFollowing;
      LinearLayout mineFollowFollowing = ViewBindings.findChildViewById(rootView, id);
      if (mineFollowFollowing == null) {
        break missingId;
      }

      id = R.id.mineFollowFollowingNum;
      TextView mineFollowFollowingNum = ViewBindings.findChildViewById(rootView, id);
      if (mineFollowFollowingNum == null) {
        break missingId;
      }

      id = R.id.mineGrid;
      GridLayout mineGrid = ViewBindings.findChildViewById(rootView, id);
      if (mineGrid == null) {
        break missingId;
      }

      id = R.id.mineInviter;
      TextView mineInviter = ViewBindings.findChildViewById(rootView, id);
      if (mineInviter == null) {
        break missingId;
      }

      id = R.id.mineLeader;
      Button mineLeader = ViewBindings.findChildViewById(rootView, id);
      if (mineLeader == null) {
        break missingId;
      }

      id = R.id.mineLlm;
      Button mineLlm = ViewBindings.findChildViewById(rootView, id);
      if (mineLlm == null) {
        break missingId;
      }

      id = R.id.minePaypass;
      Button minePaypass = ViewBindings.findChildViewById(rootView, id);
      if (minePaypass == null) {
        break missingId;
      }

      id = R.id.minePosts;
      Button minePosts = ViewBindings.findChildViewById(rootView, id);
      if (minePosts == null) {
        break missingId;
      }

      id = R.id.mineService;
      LinearLayout mineService = ViewBindings.findChildViewById(rootView, id);
      if (mineService == null) {
        break missingId;
      }

      id = R.id.mineSignature;
      TextView mineSignature = ViewBindings.findChildViewById(rootView, id);
      if (mineSignature == null) {
        break missingId;
      }

      id = R.id.mineSpaceImages;
      Button mineSpaceImages = ViewBindings.findChildViewById(rootView, id);
      if (mineSpaceImages == null) {
        break missingId;
      }

      id = R.id.mineStorage;
      Button mineStorage = ViewBindings.findChildViewById(rootView, id);
      if (mineStorage == null) {
        break missingId;
      }

      id = R.id.mineTeam;
      Button mineTeam = ViewBindings.findChildViewById(rootView, id);
      if (mineTeam == null) {
        break missingId;
      }

      id = R.id.mineTickets;
      Button mineTickets = ViewBindings.findChildViewById(rootView, id);
      if (mineTickets == null) {
        break missingId;
      }

      id = R.id.mineTier;
      TextView mineTier = ViewBindings.findChildViewById(rootView, id);
      if (mineTier == null) {
        break missingId;
      }

      id = R.id.mineVerifiedBadge;
      TextView mineVerifiedBadge = ViewBindings.findChildViewById(rootView, id);
      if (mineVerifiedBadge == null) {
        break missingId;
      }

      id = R.id.mineVerify;
      Button mineVerify = ViewBindings.findChildViewById(rootView, id);
      if (mineVerify == null) {
        break missingId;
      }

      id = R.id.mineVideos;
      Button mineVideos = ViewBindings.findChildViewById(rootView, id);
      if (mineVideos == null) {
        break missingId;
      }

      id = R.id.msgAddPanel;
      LinearLayout msgAddPanel = ViewBindings.findChildViewById(rootView, id);
      if (msgAddPanel == null) {
        break missingId;
      }

      id = R.id.pageCity;
      ScrollView pageCity = ViewBindings.findChildViewById(rootView, id);
      if (pageCity == null) {
        break missingId;
      }

      id = R.id.pageDiscover;
      ScrollView pageDiscover = ViewBindings.findChildViewById(rootView, id);
      if (pageDiscover == null) {
        break missingId;
      }

      id = R.id.pageMessages;
      LinearLayout pageMessages = ViewBindings.findChildViewById(rootView, id);
      if (pageMessages == null) {
        break missingId;
      }

      id = R.id.pageMine;
      ScrollView pageMine = ViewBindings.findChildViewById(rootView, id);
      if (pageMine == null) {
        break missingId;
      }

      id = R.id.panGroup;
      TextView panGroup = ViewBindings.findChildViewById(rootView, id);
      if (panGroup == null) {
        break missingId;
      }

      id = R.id.panPay;
      TextView panPay = ViewBindings.findChildViewById(rootView, id);
      if (panPay == null) {
        break missingId;
      }

      id = R.id.panScan;
      TextView panScan = ViewBindings.findChildViewById(rootView, id);
      if (panScan == null) {
        break missingId;
      }

      id = R.id.teaTitle;
      TextView teaTitle = ViewBindings.findChildViewById(rootView, id);
      if (teaTitle == null) {
        break missingId;
      }

      // Last lookup; getting past this check means every required child view was found.
      id = R.id.tvMineUser;
      TextView tvMineUser = ViewBindings.findChildViewById(rootView, id);
      if (tvMineUser == null) {
        break missingId;
      }

      // The cast requires rootView itself to be a LinearLayout; any other root type throws
      // ClassCastException here even when every child was found.
      return new ActivityHomeBinding((LinearLayout) rootView, bottomNav, btnCircleCity, btnCircleClan,
          btnCircleHotspot, btnCircleMeeting, btnCrashLog, btnDiscoverPost, btnLogout, btnMineScan,
          btnMineSettings, btnMsgAdd, btnMsgSearch, convosRv, discoverFeed, discoverHotList,
          mineAgentApply, mineAvatar, mineAvatarBot, mineAvatarImg, mineBackup, mineCheckin,
          mineExchange, mineFiles, mineFollowCard, mineFollowFollower, mineFollowFollowerNum,
          mineFollowFollowing, mineFollowFollowingNum, mineGrid, mineInviter, mineLeader, mineLlm,
          minePaypass, minePosts, mineService, mineSignature, mineSpaceImages, mineStorage, mineTeam,
          mineTickets, mineTier, mineVerifiedBadge, mineVerify, mineVideos, msgAddPanel, pageCity,
          pageDiscover, pageMessages, pageMine, panGroup, panPay, panScan, teaTitle, tvMineUser);
    }
    // getResourceName turns the numeric id back into its package:type/entry name, so the message
    // names the view, ending in id/mineGrid when that lookup was the one that failed.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception is thrown, so bind never returns null and callers need no null check
    // on its result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

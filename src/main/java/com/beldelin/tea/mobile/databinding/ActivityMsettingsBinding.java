/*
 * Holds typed references to the LinearLayout root of the activity_msettings layout and to thirty
 * of its descendants, so callers reach those views through final fields instead of repeated id
 * lookups. An instance comes from bind, either called directly on a view tree that is already
 * inflated or reached through the inflate overloads, which inflate the layout first and then hand
 * its root to bind. bind resolves every child before it calls the private constructor, so a
 * returned binding never holds a null field. If the layout lacks any of the ids, bind throws
 * instead of returning a partial object.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldelin.tea.mobile.fix.R;

/**
 * Implementing ViewBinding lets code that works with any binding get the root through getRoot
 * without knowing this concrete layout type.
 */
public final class ActivityMsettingsBinding implements ViewBinding {
  /**
   * This is the view passed to bind, kept as a LinearLayout because bind casts it; getRoot returns
   * it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the descendant whose id has the same name, for example setAvatar holds
   * the view found under R.id.setAvatar. The declared type must match the view class in the
   * layout, or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final TextView setAvatar;

  @NonNull
  public final ImageView setAvatarImg;

  @NonNull
  public final TextView setBack;

  @NonNull
  public final LinearLayout setChangePwd;

  @NonNull
  public final TextView setCurrentVer;

  @NonNull
  public final LinearLayout setHero;

  @NonNull
  public final LinearLayout setHeroIdentity;

  @NonNull
  public final TextView setLatestVer;

  @NonNull
  public final TextView setLogout;

  @NonNull
  public final LinearLayout setRealVerify;

  @NonNull
  public final LinearLayout setRowBirth;

  @NonNull
  public final LinearLayout setRowGender;

  @NonNull
  public final LinearLayout setRowLang;

  @NonNull
  public final LinearLayout setRowPhone;

  @NonNull
  public final LinearLayout setRowRegion;

  @NonNull
  public final LinearLayout setRowSignature;

  @NonNull
  public final Button setUpdateBtn;

  @NonNull
  public final TextView setUpdateHint;

  @NonNull
  public final TextView setUser;

  @NonNull
  public final TextView setVBirth;

  @NonNull
  public final TextView setVGender;

  @NonNull
  public final TextView setVIdKey;

  @NonNull
  public final TextView setVLang;

  @NonNull
  public final TextView setVPhone;

  @NonNull
  public final TextView setVReal;

  @NonNull
  public final TextView setVRegion;

  @NonNull
  public final TextView setVSignature;

  @NonNull
  public final LinearLayout setVerifyId;

  @NonNull
  public final LinearLayout setVersionCard;

  @NonNull
  public final TextView setVersionEntry;

  /**
   * The constructor is private and called only from bind, which passes views it has already
   * null-checked. The parameter order must stay aligned with the call at the end of bind, because
   * many parameters share a type and a swap would compile silently.
   */
  private ActivityMsettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView setAvatar,
      @NonNull ImageView setAvatarImg, @NonNull TextView setBack,
      @NonNull LinearLayout setChangePwd, @NonNull TextView setCurrentVer,
      @NonNull LinearLayout setHero, @NonNull LinearLayout setHeroIdentity,
      @NonNull TextView setLatestVer, @NonNull TextView setLogout,
      @NonNull LinearLayout setRealVerify, @NonNull LinearLayout setRowBirth,
      @NonNull LinearLayout setRowGender, @NonNull LinearLayout setRowLang,
      @NonNull LinearLayout setRowPhone, @NonNull LinearLayout setRowRegion,
      @NonNull LinearLayout setRowSignature, @NonNull Button setUpdateBtn,
      @NonNull TextView setUpdateHint, @NonNull TextView setUser, @NonNull TextView setVBirth,
      @NonNull TextView setVGender, @NonNull TextView setVIdKey, @NonNull TextView setVLang,
      @NonNull TextView setVPhone, @NonNull TextView setVReal, @NonNull TextView setVRegion,
      @NonNull TextView setVSignature, @NonNull LinearLayout setVerifyId,
      @NonNull LinearLayout setVersionCard, @NonNull TextView setVersionEntry) {
    // These are plain assignments with no validation; all checks happen in bind before this runs.
    this.rootView = rootView;
    this.setAvatar = setAvatar;
    this.setAvatarImg = setAvatarImg;
    this.setBack = setBack;
    this.setChangePwd = setChangePwd;
    this.setCurrentVer = setCurrentVer;
    this.setHero = setHero;
    this.setHeroIdentity = setHeroIdentity;
    this.setLatestVer = setLatestVer;
    this.setLogout = setLogout;
    this.setRealVerify = setRealVerify;
    this.setRowBirth = setRowBirth;
    this.setRowGender = setRowGender;
    this.setRowLang = setRowLang;
    this.setRowPhone = setRowPhone;
    this.setRowRegion = setRowRegion;
    this.setRowSignature = setRowSignature;
    this.setUpdateBtn = setUpdateBtn;
    this.setUpdateHint = setUpdateHint;
    this.setUser = setUser;
    this.setVBirth = setVBirth;
    this.setVGender = setVGender;
    this.setVIdKey = setVIdKey;
    this.setVLang = setVLang;
    this.setVPhone = setVPhone;
    this.setVReal = setVReal;
    this.setVRegion = setVRegion;
    this.setVSignature = setVSignature;
    this.setVerifyId = setVerifyId;
    this.setVersionCard = setVersionCard;
    this.setVersionEntry = setVersionEntry;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object on every call, the one bind received.
    return rootView;
  }

  @NonNull
  public static ActivityMsettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes from the XML are not turned into layout
    // parameters, so the caller supplies them when adding the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMsettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true. The parent is passed only so the
    // root's layout_ attributes yield matching layout parameters. Attaching is done by the addView
    // below, which keeps the inflated view, not the parent, as the value handed to bind.
    View root = inflater.inflate(R.layout.activity_msettings, parent, false);
    // If attachToParent is true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, because it is cast before construction, and each required id
   * must be present in the tree under it.
   */
  @NonNull
  public static ActivityMsettingsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id, which is then reported.
    int id;
    missingId: {
      // Lookups run in a fixed order, so when several ids are absent the exception names the first
      // in this sequence. For example, with both setBack and setLogout missing, id still holds
      // R.id.setBack when the block is left.
      id = R.id.setAvatar;
      // findChildViewById returns null when no view under the root has the id; the check below
      // turns that null into a jump out of the block.
      TextView setAvatar = ViewBindings.findChildViewById(rootView, id);
      if (setAvatar == null) {
        break missingId;
      }

      id = R.id.setAvatarImg;
      ImageView setAvatarImg = ViewBindings.findChildViewById(rootView, id);
      if (setAvatarImg == null) {
        break missingId;
      }

      id = R.id.setBack;
      TextView setBack = ViewBindings.findChildViewById(rootView, id);
      if (setBack == null) {
        break missingId;
      }

      id = R.id.setChangePwd;
      LinearLayout setChangePwd = ViewBindings.findChildViewById(rootView, id);
      if (setChangePwd == null) {
        break missingId;
      }

      id = R.id.setCurrentVer;
      TextView setCurrentVer = ViewBindings.findChildViewById(rootView, id);
      if (setCurrentVer == null) {
        break missingId;
      }

      id = R.id.setHero;
      LinearLayout setHero = ViewBindings.findChildViewById(rootView, id);
      if (setHero == null) {
        break missingId;
      }

      id = R.id.setHeroIdentity;
      LinearLayout setHeroIdentity = ViewBindings.findChildViewById(rootView, id);
      if (setHeroIdentity == null) {
        break missingId;
      }

      id = R.id.setLatestVer;
      TextView setLatestVer = ViewBindings.findChildViewById(rootView, id);
      if (setLatestVer == null) {
        break missingId;
      }

      id = R.id.setLogout;
      TextView setLogout = ViewBindings.findChildViewById(rootView, id);
      if (setLogout == null) {
        break missingId;
      }

      id = R.id.setRealVerify;
      LinearLayout setRealVerify = ViewBindings.findChildViewById(rootView, id);
      if (setRealVerify == null) {
        break missingId;
      }

      id = R.id.setRowBirth;
      LinearLayout setRowBirth = ViewBindings.findChildViewById(rootView, id);
      if (setRowBirth == null) {
        break missingId;
      }

      id = R.id.setRowGender;
      LinearLayout setRowGender = ViewBindings.findChildViewById(rootView, id);
      if (setRowGender == null) {
        break missingId;
      }

      id = R.id.setRowLang;
      LinearLayout setRowLang = ViewBindings.findChildViewById(rootView, id);
      if (setRowLang == null) {
        break missingId;
      }

      id = R.id.setRowPhone;
      LinearLayout setRowPhone = ViewBindings.findChildViewById(rootView, id);
      if (setRowPhone == null) {
        break missingId;
      }

      id = R.id.setRowRegion;
      LinearLayout setRowRegion = ViewBindings.findChildViewById(rootView, id);
      if (setRowRegion == null) {
        break missingId;
      }

      id = R.id.setRowSignature;
      LinearLayout setRowSignature = ViewBindings.findChildViewById(rootView, id);
      if (setRowSignature == null) {
        break missingId;
      }

      id = R.id.setUpdateBtn;
      // setUpdateBtn is declared as Button, so a view of a different class under this id fails at
      // this assignment rather than at the null check.
      Button setUpdateBtn = ViewBindings.findChildViewById(rootView, id);
      if (setUpdateBtn == null) {
        break missingId;
      }

      id = R.id.setUpdateHint;
      TextView setUpdateHint = ViewBindings.findChildViewById(rootView, id);
      if (setUpdateHint == null) {
        break missingId;
      }

      id = R.id.setUser;
      TextView setUser = ViewBindings.findChildViewById(rootView, id);
      if (setUser == null) {
        break missingId;
      }

      id = R.id.setVBirth;
      TextView setVBirth = ViewBindings.findChildViewById(rootView, id);
      if (setVBirth == null) {
        break missingId;
      }

      id = R.id.setVGender;
      TextView setVGender = ViewBindings.findChildViewById(rootView, id);
      if (setVGender == null) {
        break missingId;
      }

      id = R.id.setVIdKey;
      TextView setVIdKey = ViewBindings.findChildViewById(rootView, id);
      if (setVIdKey == null) {
        break missingId;
      }

      id = R.id.setVLang;
      TextView setVLang = ViewBindings.findChildViewById(rootView, id);
      if (setVLang == null) {
        break missingId;
      }

      id = R.id.setVPhone;
      TextView setVPhone = ViewBindings.findChildViewById(rootView, id);
      if (setVPhone == null) {
        break missingId;
      }

      id = R.id.setVReal;
      TextView setVReal = ViewBindings.findChildViewById(rootView, id);
      if (setVReal == null) {
        break missingId;
      }

      id = R.id.setVRegion;
      TextView setVRegion = ViewBindings.findChildViewById(rootView, id);
      if (setVRegion == null) {
        break missingId;
      }

      id = R.id.setVSignature;
      TextView setVSignature = ViewBindings.findChildViewById(rootView, id);
      if (setVSignature == null) {
        break missingId;
      }

      id = R.id.setVerifyId;
      LinearLayout setVerifyId = ViewBindings.findChildViewById(rootView, id);
      if (setVerifyId == null) {
        break missingId;
      }

      id = R.id.setVersionCard;
      LinearLayout setVersionCard = ViewBindings.findChildViewById(rootView, id);
      if (setVersionCard == null) {
        break missingId;
      }

      id = R.id.setVersionEntry;
      TextView setVersionEntry = ViewBindings.findChildViewById(rootView, id);
      if (setVersionEntry == null) {
        break missingId;
      }

      // This is reached only when all thirty lookups succeeded. A root of any class other than
      // LinearLayout fails the cast here with a ClassCastException, after every lookup has already
      // passed.
      return new ActivityMsettingsBinding((LinearLayout) rootView, setAvatar, setAvatarImg, setBack,
          setChangePwd, setCurrentVer, setHero, setHeroIdentity, setLatestVer, setLogout,
          setRealVerify, setRowBirth, setRowGender, setRowLang, setRowPhone, setRowRegion,
          setRowSignature, setUpdateBtn, setUpdateHint, setUser, setVBirth, setVGender, setVIdKey,
          setVLang, setVPhone, setVReal, setVRegion, setVSignature, setVerifyId, setVersionCard,
          setVersionEntry);
    }
    // id still holds the lookup that failed, because each step assigns id before searching.
    // getResourceName turns it into the package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning means callers never receive a binding with missing views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Connects the activity_mclan layout to typed fields so callers reach its views without their own
 * lookups. Either inflate overload builds the view tree and passes it to bind. bind resolves
 * seventeen child views by id in a fixed order and wraps them, with the root, in one instance
 * whose fields never change. If any lookup fails, bind throws instead of returning a partly filled
 * object, so every field of a returned instance is non-null. The root must be a LinearLayout,
 * because bind casts it before building.
 */
package com.beldelin.tea.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Cannot be built directly: the constructor is private, so bind is the single entry point and its
 * checks cover every instance.
 */
public final class ActivityMclanBinding implements ViewBinding {
  /**
   * The outermost view that bind received, kept as a LinearLayout after the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView mclArchiveRv;

  @NonNull
  public final AppCompatButton mclBtnBack;

  @NonNull
  public final MaterialButton mclBtnCreate;

  @NonNull
  public final MaterialButton mclBtnGen;

  @NonNull
  public final MaterialButton mclBtnNewPost;

  @NonNull
  public final TextView mclGroupSel;

  @NonNull
  public final RecyclerView mclGroupsRv;

  @NonNull
  public final RecyclerView mclPostsRv;

  @NonNull
  public final TextView mclTabChat;

  @NonNull
  public final TextView mclTabOrigin;

  @NonNull
  public final TextView mclTabPost;

  @NonNull
  public final TextView mclTabTree;

  @NonNull
  public final RecyclerView mclTreeRv;

  @NonNull
  public final LinearLayout mclViewChat;

  @NonNull
  public final LinearLayout mclViewOrigin;

  @NonNull
  public final LinearLayout mclViewPost;

  @NonNull
  public final LinearLayout mclViewTree;

  /**
   * Only stores the arguments; all null checks have already happened in bind before this runs.
   */
  private ActivityMclanBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView mclArchiveRv,
      @NonNull AppCompatButton mclBtnBack, @NonNull MaterialButton mclBtnCreate,
      @NonNull MaterialButton mclBtnGen, @NonNull MaterialButton mclBtnNewPost,
      @NonNull TextView mclGroupSel, @NonNull RecyclerView mclGroupsRv,
      @NonNull RecyclerView mclPostsRv, @NonNull TextView mclTabChat,
      @NonNull TextView mclTabOrigin, @NonNull TextView mclTabPost, @NonNull TextView mclTabTree,
      @NonNull RecyclerView mclTreeRv, @NonNull LinearLayout mclViewChat,
      @NonNull LinearLayout mclViewOrigin, @NonNull LinearLayout mclViewPost,
      @NonNull LinearLayout mclViewTree) {
    this.rootView = rootView;
    this.mclArchiveRv = mclArchiveRv;
    this.mclBtnBack = mclBtnBack;
    this.mclBtnCreate = mclBtnCreate;
    this.mclBtnGen = mclBtnGen;
    this.mclBtnNewPost = mclBtnNewPost;
    this.mclGroupSel = mclGroupSel;
    this.mclGroupsRv = mclGroupsRv;
    this.mclPostsRv = mclPostsRv;
    this.mclTabChat = mclTabChat;
    this.mclTabOrigin = mclTabOrigin;
    this.mclTabPost = mclTabPost;
    this.mclTabTree = mclTabTree;
    this.mclTreeRv = mclTreeRv;
    this.mclViewChat = mclViewChat;
    this.mclViewOrigin = mclViewOrigin;
    this.mclViewPost = mclViewPost;
    this.mclViewTree = mclViewTree;
  }

  /**
   * Returns the same object that was passed to bind, typed as LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent, so the root is not attached anywhere and gets no layout
   * parameters derived from a container.
   */
  @NonNull
  public static ActivityMclanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it. When attachToParent is true, parent must be non-null, or
   * parent.addView throws NullPointerException.
   */
  @NonNull
  public static ActivityMclanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters for the
    // root from the parent while the add step is left to the check below. This keeps root as the
    // layout's own root view rather than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_mclan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception is thrown with root
    // already added to parent.
    return bind(root);
  }

  /**
   * Accepts a view tree from any source, not just inflate. The tree must contain all seventeen
   * ids, and rootView must be a LinearLayout.
   */
  @NonNull
  public static ActivityMclanBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's resource ID.
    int id;
    // The labeled block lets each failed lookup jump straight to the error code after it; the only
    // normal exit is the return at its end. For example, if mclGroupSel and mclTreeRv are both
    // absent, the first five lookups succeed, the sixth breaks out with id set to mclGroupSel, and
    // mclTreeRv is never searched.
    missingId: {
      id = R.id.mclArchiveRv;
      // findChildViewById returns null when no view under rootView carries the id. A view that has
      // the id but is of another class fails at this assignment with ClassCastException and never
      // reaches the null check.
      RecyclerView mclArchiveRv = ViewBindings.findChildViewById(rootView, id);
      if (mclArchiveRv == null) {
        break missingId;
      }

      id = R.id.mclBtnBack;
      AppCompatButton mclBtnBack = ViewBindings.findChildViewById(rootView, id);
      if (mclBtnBack == null) {
        break missingId;
      }

      id = R.id.mclBtnCreate;
      MaterialButton mclBtnCreate = ViewBindings.findChildViewById(rootView, id);
      if (mclBtnCreate == null) {
        break missingId;
      }

      id = R.id.mclBtnGen;
      MaterialButton mclBtnGen = ViewBindings.findChildViewById(rootView, id);
      if (mclBtnGen == null) {
        break missingId;
      }

      id = R.id.mclBtnNewPost;
      MaterialButton mclBtnNewPost = ViewBindings.findChildViewById(rootView, id);
      if (mclBtnNewPost == null) {
        break missingId;
      }

      id = R.id.mclGroupSel;
      TextView mclGroupSel = ViewBindings.findChildViewById(rootView, id);
      if (mclGroupSel == null) {
        break missingId;
      }

      id = R.id.mclGroupsRv;
      RecyclerView mclGroupsRv = ViewBindings.findChildViewById(rootView, id);
      if (mclGroupsRv == null) {
        break missingId;
      }

      id = R.id.mclPostsRv;
      RecyclerView mclPostsRv = ViewBindings.findChildViewById(rootView, id);
      if (mclPostsRv == null) {
        break missingId;
      }

      id = R.id.mclTabChat;
      TextView mclTabChat = ViewBindings.findChildViewById(rootView, id);
      if (mclTabChat == null) {
        break missingId;
      }

      id = R.id.mclTabOrigin;
      TextView mclTabOrigin = ViewBindings.findChildViewById(rootView, id);
      if (mclTabOrigin == null) {
        break missingId;
      }

      id = R.id.mclTabPost;
      TextView mclTabPost = ViewBindings.findChildViewById(rootView, id);
      if (mclTabPost == null) {
        break missingId;
      }

      id = R.id.mclTabTree;
      TextView mclTabTree = ViewBindings.findChildViewById(rootView, id);
      if (mclTabTree == null) {
        break missingId;
      }

      id = R.id.mclTreeRv;
      RecyclerView mclTreeRv = ViewBindings.findChildViewById(rootView, id);
      if (mclTreeRv == null) {
        break missingId;
      }

      id = R.id.mclViewChat;
      LinearLayout mclViewChat = ViewBindings.findChildViewById(rootView, id);
      if (mclViewChat == null) {
        break missingId;
      }

      id = R.id.mclViewOrigin;
      LinearLayout mclViewOrigin = ViewBindings.findChildViewById(rootView, id);
      if (mclViewOrigin == null) {
        break missingId;
      }

      id = R.id.mclViewPost;
      LinearLayout mclViewPost = ViewBindings.findChildViewById(rootView, id);
      if (mclViewPost == null) {
        break missingId;
      }

      id = R.id.mclViewTree;
      LinearLayout mclViewTree = ViewBindings.findChildViewById(rootView, id);
      if (mclViewTree == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is another kind of view, even when every
      // child was found.
      return new ActivityMclanBinding((LinearLayout) rootView, mclArchiveRv, mclBtnBack,
          mclBtnCreate, mclBtnGen, mclBtnNewPost, mclGroupSel, mclGroupsRv, mclPostsRv, mclTabChat,
          mclTabOrigin, mclTabPost, mclTabTree, mclTreeRv, mclViewChat, mclViewOrigin, mclViewPost,
          mclViewTree);
    }
    // Converts the numeric id into its resource name, of the form package:type/entry, so the
    // message names the missing entry instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means no partly filled binding escapes; the message is the fixed prefix
    // followed by that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

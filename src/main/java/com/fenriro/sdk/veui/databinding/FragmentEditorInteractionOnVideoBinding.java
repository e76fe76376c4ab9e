/*
 * Holds typed references to the views of the fragment_editor_interaction_on_video layout: the root
 * ConstraintLayout and six views found inside it. Both inflate overloads produce the root view and
 * pass it to bind. bind looks up each id in a fixed order and either builds the instance or throws
 * for the first id it cannot find. All references are final and set once in the private
 * constructor, so an instance exists only when every required view was present.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.fenriro.sdk.veui.R;

public final class FragmentEditorInteractionOnVideoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView editorInteractionCancelBtn;

  @NonNull
  public final TextView editorInteractionDoneBtn;

  @NonNull
  public final ViewPager editorInteractionDrawableViewPager;

  @NonNull
  public final ImageView editorInteractionFadeView;

  @NonNull
  public final FrameLayout editorInteractionViewContainer;

  /**
   * This view is not found by id: bind casts the root itself, so the layout's root must stay a
   * ConstraintLayout for this field to be filled.
   */
  @NonNull
  public final ConstraintLayout editorRootView;

  @NonNull
  public final RecyclerView interactionInterestRecyclerView;

  private FragmentEditorInteractionOnVideoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView editorInteractionCancelBtn, @NonNull TextView editorInteractionDoneBtn,
      @NonNull ViewPager editorInteractionDrawableViewPager,
      @NonNull ImageView editorInteractionFadeView,
      @NonNull FrameLayout editorInteractionViewContainer,
      @NonNull ConstraintLayout editorRootView,
      @NonNull RecyclerView interactionInterestRecyclerView) {
    this.rootView = rootView;
    this.editorInteractionCancelBtn = editorInteractionCancelBtn;
    this.editorInteractionDoneBtn = editorInteractionDoneBtn;
    this.editorInteractionDrawableViewPager = editorInteractionDrawableViewPager;
    this.editorInteractionFadeView = editorInteractionFadeView;
    this.editorInteractionViewContainer = editorInteractionViewContainer;
    this.editorRootView = editorRootView;
    this.interactionInterestRecyclerView = interactionInterestRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditorInteractionOnVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root receives no layout params from a container. Use the
    // three-argument form when the view will live inside a known parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditorInteractionOnVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the inflater return the layout root rather than the
    // parent, which is the view bind needs. The parent is used only to build the root's layout
    // params. Passing attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_editor_interaction_on_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditorInteractionOnVideoBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Each step sets id before searching, so a break leaves id naming the view that failed. For
      // example, if the done button is absent, the cancel button passes and id becomes
      // editorInteractionDoneBtn. That name is reported even if later views are also missing.
      id = R.id.editorInteractionCancelBtn;
      TextView editorInteractionCancelBtn = rootView.findViewById(id);
      if (editorInteractionCancelBtn == null) {
        break missingId;
      }

      id = R.id.editorInteractionDoneBtn;
      TextView editorInteractionDoneBtn = rootView.findViewById(id);
      if (editorInteractionDoneBtn == null) {
        break missingId;
      }

      id = R.id.editorInteractionDrawableViewPager;
      ViewPager editorInteractionDrawableViewPager = rootView.findViewById(id);
      if (editorInteractionDrawableViewPager == null) {
        break missingId;
      }

      id = R.id.editorInteractionFadeView;
      ImageView editorInteractionFadeView = rootView.findViewById(id);
      if (editorInteractionFadeView == null) {
        break missingId;
      }

      id = R.id.editorInteractionViewContainer;
      FrameLayout editorInteractionViewContainer = rootView.findViewById(id);
      if (editorInteractionViewContainer == null) {
        break missingId;
      }

      // The root is cast rather than looked up. A root of another type throws ClassCastException
      // here, not the missing-view exception below.
      ConstraintLayout editorRootView = (ConstraintLayout) rootView;

      id = R.id.interactionInterestRecyclerView;
      RecyclerView interactionInterestRecyclerView = rootView.findViewById(id);
      if (interactionInterestRecyclerView == null) {
        break missingId;
      }

      return new FragmentEditorInteractionOnVideoBinding((ConstraintLayout) rootView,
          editorInteractionCancelBtn, editorInteractionDoneBtn, editorInteractionDrawableViewPager,
          editorInteractionFadeView, editorInteractionViewContainer, editorRootView,
          interactionInterestRecyclerView);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

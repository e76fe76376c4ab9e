/*
 * Gives typed access to the views of the view_holder_action_button layout: an icon and a text view
 * under a ConstraintLayout root. Both inflate variants go through bind, which looks up each child
 * by ID and builds the binding only when every lookup succeeds, so a binding returned here never
 * holds a null view.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class ViewHolderActionButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView actionBtnIconView;

  @NonNull
  public final AppCompatTextView actionBtnTextView;

  private ViewHolderActionButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView actionBtnIconView, @NonNull AppCompatTextView actionBtnTextView) {
    this.rootView = rootView;
    this.actionBtnIconView = actionBtnIconView;
    this.actionBtnTextView = actionBtnTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderActionButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderActionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for it, while false keeps it from
    // attaching; attaching is done by addView below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_action_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderActionButtonBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID last looked up, so a break leaves it naming the first view that was
    // not found.
    missingId: {
      id = R.id.actionBtnIconView;
      ImageView actionBtnIconView = (ImageView) rootView.findViewById(id);
      if (actionBtnIconView == null) {
        break missingId;
      }

      id = R.id.actionBtnTextView;
      AppCompatTextView actionBtnTextView = (AppCompatTextView) rootView.findViewById(id);
      if (actionBtnTextView == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new ViewHolderActionButtonBinding((ConstraintLayout) rootView, actionBtnIconView,
          actionBtnTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

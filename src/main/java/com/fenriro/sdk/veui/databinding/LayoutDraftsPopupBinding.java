/*
 * Holds the drafts popup views. inflate creates the layout and hands its root to bind, which finds
 * the delete and edit buttons by id and stores them with the ConstraintLayout root. Delete is
 * looked up before edit, so when both are absent the exception names the delete button's id.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class LayoutDraftsPopupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView draftOptionsDeleteButton;

  @NonNull
  public final TextView draftOptionsEditButton;

  private LayoutDraftsPopupBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView draftOptionsDeleteButton, @NonNull TextView draftOptionsEditButton) {
    this.rootView = rootView;
    this.draftOptionsDeleteButton = draftOptionsDeleteButton;
    this.draftOptionsEditButton = draftOptionsEditButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDraftsPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root stays detached and gets no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDraftsPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView, not by the inflater, so a true flag with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.layout_drafts_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDraftsPopupBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.draftOptionsDeleteButton;
      TextView draftOptionsDeleteButton = rootView.findViewById(id);
      if (draftOptionsDeleteButton == null) {
        break missingId;
      }

      id = R.id.draftOptionsEditButton;
      TextView draftOptionsEditButton = rootView.findViewById(id);
      if (draftOptionsEditButton == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast with ClassCastException.
      return new LayoutDraftsPopupBinding((ConstraintLayout) rootView, draftOptionsDeleteButton,
          draftOptionsEditButton);
    }
    // Reached only after a break, so id still holds the resource that findViewById could not find.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

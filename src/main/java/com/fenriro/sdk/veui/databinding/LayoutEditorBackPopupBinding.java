/*
 * Binds the editor back popup layout, finding its discard-changes and update-draft buttons under a
 * ConstraintLayout root. inflate always goes through bind, which checks each required child in
 * turn. It returns a binding holding all three views, or throws a NullPointerException naming the
 * missing id.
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

public final class LayoutEditorBackPopupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView editorDiscardChangesButton;

  @NonNull
  public final TextView editorUpdateDraftButton;

  private LayoutEditorBackPopupBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView editorDiscardChangesButton, @NonNull TextView editorUpdateDraftButton) {
    this.rootView = rootView;
    this.editorDiscardChangesButton = editorDiscardChangesButton;
    this.editorUpdateDraftButton = editorUpdateDraftButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEditorBackPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEditorBackPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params here; the root joins the parent afterwards through
    // addView when asked.
    View root = inflater.inflate(R.layout.layout_editor_back_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEditorBackPopupBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      // Discard is checked before update, which decides which id the exception reports when both
      // children are absent.
      id = R.id.editorDiscardChangesButton;
      TextView editorDiscardChangesButton = rootView.findViewById(id);
      if (editorDiscardChangesButton == null) {
        break missingId;
      }

      id = R.id.editorUpdateDraftButton;
      TextView editorUpdateDraftButton = rootView.findViewById(id);
      if (editorUpdateDraftButton == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new LayoutEditorBackPopupBinding((ConstraintLayout) rootView,
          editorDiscardChangesButton, editorUpdateDraftButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the captions editing bottom-sheet layout, whose root is a ConstraintLayout: inflate builds
 * the tree and calls bind, which finds the close and save image views, a divider and the captions
 * RecyclerView by id in that order, and only then wraps them with the root in a holder whose
 * fields are final.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class CaptionsEditingBottomSheetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView closeEditing;

  @NonNull
  public final View divider;

  @NonNull
  public final RecyclerView listOfCaptions;

  @NonNull
  public final ImageView saveChanges;

  private CaptionsEditingBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView closeEditing, @NonNull View divider,
      @NonNull RecyclerView listOfCaptions, @NonNull ImageView saveChanges) {
    this.rootView = rootView;
    this.closeEditing = closeEditing;
    this.divider = divider;
    this.listOfCaptions = listOfCaptions;
    this.saveChanges = saveChanges;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptionsEditingBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptionsEditingBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; attaching, when asked for, is done by addView
    // below and needs a non-null parent.
    View root = inflater.inflate(R.layout.captions_editing_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CaptionsEditingBottomSheetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The first absent view stops the search; findViewById also matches the root itself, and a
      // view of an unexpected class fails at the assignment with ClassCastException.
      id = R.id.closeEditing;
      ImageView closeEditing = rootView.findViewById(id);
      if (closeEditing == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.listOfCaptions;
      RecyclerView listOfCaptions = rootView.findViewById(id);
      if (listOfCaptions == null) {
        break missingId;
      }

      id = R.id.saveChanges;
      ImageView saveChanges = rootView.findViewById(id);
      if (saveChanges == null) {
        break missingId;
      }

      // The root cast happens only after all four lookups succeed, so a wrong root type is
      // reported here as ClassCastException, not as a missing view.
      return new CaptionsEditingBottomSheetBinding((ConstraintLayout) rootView, closeEditing,
          divider, listOfCaptions, saveChanges);
    }
    // Reached only through a break; for example, a missing saveChanges yields a message ending in
    // its resource name after the other three were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

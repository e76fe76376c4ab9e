/*
 * Binds the item_quiz layout, a ConstraintLayout holding an answer text field, an answer selection
 * image and a delete image. The inflate methods create the layout and delegate to bind. bind
 * resolves the three children by id in a fixed order and throws with the first missing child's
 * resource name, so a returned binding has no null field.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class ItemQuizBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatEditText answerEditView;

  @NonNull
  public final AppCompatImageView answerSelectionView;

  @NonNull
  public final ImageView deleteImageView;

  private ItemQuizBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatEditText answerEditView,
      @NonNull AppCompatImageView answerSelectionView, @NonNull ImageView deleteImageView) {
    this.rootView = rootView;
    this.answerEditView = answerEditView;
    this.answerSelectionView = answerSelectionView;
    this.deleteImageView = deleteImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuizBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuizBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the root its layout params. The manual addView keeps the inflater's result
    // the root itself, which is what bind expects.
    View root = inflater.inflate(R.layout.item_quiz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuizBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The lookup order (answer edit, selection, delete) decides which id is reported when more
    // than one view is missing.
    missingId: {
      id = R.id.answerEditView;
      AppCompatEditText answerEditView = rootView.findViewById(id);
      if (answerEditView == null) {
        break missingId;
      }

      id = R.id.answerSelectionView;
      AppCompatImageView answerSelectionView = rootView.findViewById(id);
      if (answerSelectionView == null) {
        break missingId;
      }

      id = R.id.deleteImageView;
      ImageView deleteImageView = rootView.findViewById(id);
      if (deleteImageView == null) {
        break missingId;
      }

      // The ConstraintLayout cast applies only to the root; each child already has the type
      // findViewById was assigned to.
      return new ItemQuizBinding((ConstraintLayout) rootView, answerEditView, answerSelectionView,
          deleteImageView);
    }
    // For example, with the answer field present but the selection view missing, id was last set
    // to the selection view's resource, so that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the interest interaction layout, whose root is an InterestView holding one required edit
 * field; inflate builds the hierarchy and bind checks for the field before building the holder.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.InterestView;

public final class ViewInteractionInterestBinding implements ViewBinding {
  @NonNull
  private final InterestView rootView;

  @NonNull
  public final AppCompatEditText interestEditView;

  private ViewInteractionInterestBinding(@NonNull InterestView rootView,
      @NonNull AppCompatEditText interestEditView) {
    this.rootView = rootView;
    this.interestEditView = interestEditView;
  }

  @Override
  @NonNull
  public InterestView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewInteractionInterestBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so the caller adds the returned root to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewInteractionInterestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so parent serves only to create layout parameters for root; attaching happens
    // in addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.view_interaction_interest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewInteractionInterestBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.interestEditView;
      AppCompatEditText interestEditView = rootView.findViewById(id);
      if (interestEditView == null) {
        break missingId;
      }

      // The cast needs the layout root to be an InterestView; any other class fails with
      // ClassCastException.
      return new ViewInteractionInterestBinding((InterestView) rootView, interestEditView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

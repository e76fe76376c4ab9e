/*
 * Binds the create-new-captions dialog layout to its title and subtitle texts, its positive and
 * negative button texts and a middle Guideline. inflate builds the tree detached, optionally adds
 * it to a parent, and passes it to bind. bind resolves each child by id in sequence and throws as
 * soon as one is absent. alertParentView is taken from the root itself rather than looked up, so
 * that field and getRoot return the same ConstraintLayout.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class DialogCreateNewCaptionsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView alertNegativeButton;

  @NonNull
  public final ConstraintLayout alertParentView;

  @NonNull
  public final TextView alertPositiveButton;

  @NonNull
  public final TextView alertSubtitleText;

  @NonNull
  public final TextView alertTitleText;

  @NonNull
  public final Guideline midGuideline;

  private DialogCreateNewCaptionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView alertNegativeButton, @NonNull ConstraintLayout alertParentView,
      @NonNull TextView alertPositiveButton, @NonNull TextView alertSubtitleText,
      @NonNull TextView alertTitleText, @NonNull Guideline midGuideline) {
    this.rootView = rootView;
    this.alertNegativeButton = alertNegativeButton;
    this.alertParentView = alertParentView;
    this.alertPositiveButton = alertPositiveButton;
    this.alertSubtitleText = alertSubtitleText;
    this.alertTitleText = alertTitleText;
    this.midGuideline = midGuideline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCreateNewCaptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreateNewCaptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout root, which bind needs, while parent still supplies
    // layout params. The optional addView afterwards handles the attached case.
    View root = inflater.inflate(R.layout.dialog_create_new_captions, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreateNewCaptionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.alertNegativeButton;
      TextView alertNegativeButton = rootView.findViewById(id);
      if (alertNegativeButton == null) {
        break missingId;
      }

      // No id is read here because this view is the root cast to ConstraintLayout. This step
      // cannot break out, and id still holds alertNegativeButton's id until the next assignment.
      ConstraintLayout alertParentView = (ConstraintLayout) rootView;

      id = R.id.alertPositiveButton;
      TextView alertPositiveButton = rootView.findViewById(id);
      if (alertPositiveButton == null) {
        break missingId;
      }

      id = R.id.alertSubtitleText;
      TextView alertSubtitleText = rootView.findViewById(id);
      if (alertSubtitleText == null) {
        break missingId;
      }

      id = R.id.alertTitleText;
      TextView alertTitleText = rootView.findViewById(id);
      if (alertTitleText == null) {
        break missingId;
      }

      id = R.id.midGuideline;
      Guideline midGuideline = rootView.findViewById(id);
      if (midGuideline == null) {
        break missingId;
      }

      return new DialogCreateNewCaptionsBinding((ConstraintLayout) rootView, alertNegativeButton,
          alertParentView, alertPositiveButton, alertSubtitleText, alertTitleText, midGuideline);
    }
    // getResourceName turns the numeric id kept from the failed step into its full resource name,
    // so the exception identifies the missing child. For example, a layout lacking only
    // midGuideline passes every earlier check and reports midGuideline.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the poll interaction layout, rooted at a PollView with a Space, a Guideline and three edit
 * fields for the question and the positive and negative entries. inflate creates the hierarchy,
 * adds it to parent only on request, and passes the root to bind, which looks up all five children
 * in order and throws for the first one absent.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.PollView;

public final class ViewInteractionPollBinding implements ViewBinding {
  @NonNull
  private final PollView rootView;

  @NonNull
  public final Space pollCenterSpace;

  @NonNull
  public final Guideline pollGuideline;

  @NonNull
  public final AppCompatEditText pollNegativeEditView;

  @NonNull
  public final AppCompatEditText pollPositiveEditView;

  @NonNull
  public final AppCompatEditText pollQuestionView;

  private ViewInteractionPollBinding(@NonNull PollView rootView, @NonNull Space pollCenterSpace,
      @NonNull Guideline pollGuideline, @NonNull AppCompatEditText pollNegativeEditView,
      @NonNull AppCompatEditText pollPositiveEditView,
      @NonNull AppCompatEditText pollQuestionView) {
    this.rootView = rootView;
    this.pollCenterSpace = pollCenterSpace;
    this.pollGuideline = pollGuideline;
    this.pollNegativeEditView = pollNegativeEditView;
    this.pollPositiveEditView = pollPositiveEditView;
    this.pollQuestionView = pollQuestionView;
  }

  @Override
  @NonNull
  public PollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewInteractionPollBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewInteractionPollBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; parent, when given, only supplies layout parameters, and
    // addView below does the attaching, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_interaction_poll, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewInteractionPollBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so after a break it still holds the ID that came back null.
    int id;
    missingId: {
      // Because lookups run in this order, a layout missing both pollGuideline and
      // pollQuestionView reports pollGuideline.
      id = R.id.pollCenterSpace;
      Space pollCenterSpace = rootView.findViewById(id);
      if (pollCenterSpace == null) {
        break missingId;
      }

      id = R.id.pollGuideline;
      Guideline pollGuideline = rootView.findViewById(id);
      if (pollGuideline == null) {
        break missingId;
      }

      id = R.id.pollNegativeEditView;
      AppCompatEditText pollNegativeEditView = rootView.findViewById(id);
      if (pollNegativeEditView == null) {
        break missingId;
      }

      id = R.id.pollPositiveEditView;
      AppCompatEditText pollPositiveEditView = rootView.findViewById(id);
      if (pollPositiveEditView == null) {
        break missingId;
      }

      id = R.id.pollQuestionView;
      AppCompatEditText pollQuestionView = rootView.findViewById(id);
      if (pollQuestionView == null) {
        break missingId;
      }

      // The PollView cast holds only when the inflated root is of that class; otherwise it throws
      // ClassCastException.
      return new ViewInteractionPollBinding((PollView) rootView, pollCenterSpace, pollGuideline,
          pollNegativeEditView, pollPositiveEditView, pollQuestionView);
    }
    // Only reached through a break; the resource name turns the numeric ID into readable text for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

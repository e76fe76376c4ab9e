/*
 * Binds the question interaction layout, rooted at a QuestionView with an answer field and a
 * question field. Every instance comes from bind, which looks up both fields, answer first, and
 * throws a NullPointerException naming the first absent one.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.QuestionView;

public final class ViewInteractionQuestionBinding implements ViewBinding {
  @NonNull
  private final QuestionView rootView;

  @NonNull
  public final EditText answerEditView;

  @NonNull
  public final EditText questionEditView;

  private ViewInteractionQuestionBinding(@NonNull QuestionView rootView,
      @NonNull EditText answerEditView, @NonNull EditText questionEditView) {
    this.rootView = rootView;
    this.answerEditView = answerEditView;
    this.questionEditView = questionEditView;
  }

  @Override
  @NonNull
  public QuestionView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewInteractionQuestionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent; the caller places the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewInteractionQuestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in the inflater call; addView does it instead, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_interaction_question, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewInteractionQuestionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.answerEditView;
      EditText answerEditView = rootView.findViewById(id);
      if (answerEditView == null) {
        break missingId;
      }

      id = R.id.questionEditView;
      EditText questionEditView = rootView.findViewById(id);
      if (questionEditView == null) {
        break missingId;
      }

      // The cast succeeds only when the layout root is a QuestionView.
      return new ViewInteractionQuestionBinding((QuestionView) rootView, answerEditView,
          questionEditView);
    }
    // If both fields were absent, id still holds R.id.answerEditView, since the first break ends
    // the search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the quiz interaction layout, rooted at a QuizView with a RecyclerView for answers and an
 * edit field for the question. inflate builds and optionally attaches the hierarchy, and bind
 * finds both children before building the holder, throwing for the first one missing.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;
import com.fenriro.sdk.veui.ui.widget.QuizView;

public final class ViewInteractionQuizBinding implements ViewBinding {
  @NonNull
  private final QuizView rootView;

  @NonNull
  public final RecyclerView answersRecyclerView;

  @NonNull
  public final AppCompatEditText quizQuestionEditView;

  private ViewInteractionQuizBinding(@NonNull QuizView rootView,
      @NonNull RecyclerView answersRecyclerView,
      @NonNull AppCompatEditText quizQuestionEditView) {
    this.rootView = rootView;
    this.answersRecyclerView = answersRecyclerView;
    this.quizQuestionEditView = quizQuestionEditView;
  }

  @Override
  @NonNull
  public QuizView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewInteractionQuizBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewInteractionQuizBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never lets the inflater attach; parent only lends layout parameters, and the addView below
    // attaches, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_interaction_quiz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewInteractionQuizBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked first, so a layout without either child reports answersRecyclerView.
      id = R.id.answersRecyclerView;
      RecyclerView answersRecyclerView = rootView.findViewById(id);
      if (answersRecyclerView == null) {
        break missingId;
      }

      id = R.id.quizQuestionEditView;
      AppCompatEditText quizQuestionEditView = rootView.findViewById(id);
      if (quizQuestionEditView == null) {
        break missingId;
      }

      // The root must be a QuizView for this cast; any other class throws ClassCastException.
      return new ViewInteractionQuizBinding((QuizView) rootView, answersRecyclerView,
          quizQuestionEditView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

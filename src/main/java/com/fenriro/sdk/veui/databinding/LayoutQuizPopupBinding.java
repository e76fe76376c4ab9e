/*
 * Wraps the quiz popup layout, whose root is itself a TextView, so bind does no id lookup and
 * stores the same view as both root and popup.
 */
package com.fenriro.sdk.veui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenriro.sdk.veui.R;

public final class LayoutQuizPopupBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView popup;

  private LayoutQuizPopupBinding(@NonNull TextView rootView, @NonNull TextView popup) {
    this.rootView = rootView;
    this.popup = popup;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutQuizPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the popup view with no container and leaves it unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutQuizPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.layout_quiz_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutQuizPopupBinding bind(@NonNull View rootView) {
    // This explicit check makes a null root fail with a message naming rootView, instead of
    // failing at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a TextView; popup and rootView end up
    // as the same object.
    TextView popup = (TextView) rootView;

    return new LayoutQuizPopupBinding((TextView) rootView, popup);
  }
}

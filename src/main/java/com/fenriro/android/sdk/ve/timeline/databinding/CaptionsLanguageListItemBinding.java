/*
 * Binds the captions language list item layout to a CheckBox and a TextView, held with the
 * ConstraintLayout root. Either inflate overload creates the view tree and hands it to bind. bind
 * looks up each child by id in a fixed order and constructs the binding only when every lookup
 * succeeds.
 */
package com.fenriro.android.sdk.ve.timeline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenriro.android.sdk.ve.timeline.R;

public final class CaptionsLanguageListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final TextView languageTV;

  private CaptionsLanguageListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox checkBox, @NonNull TextView languageTV) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.languageTV = languageTV;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptionsLanguageListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptionsLanguageListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag makes inflate return the inflated root rather than the parent, so bind
    // receives the layout itself while parent still sizes its layout params.
    View root = inflater.inflate(R.layout.captions_language_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CaptionsLanguageListItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.checkBox;
      CheckBox checkBox = rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.languageTV;
      TextView languageTV = rootView.findViewById(id);
      if (languageTV == null) {
        break missingId;
      }

      // The root is cast rather than checked, so a root of another type fails with
      // ClassCastException.
      return new CaptionsLanguageListItemBinding((ConstraintLayout) rootView, checkBox, languageTV);
    }
    // id still holds the last id tried, which is the missing one. If checkBox is absent, the
    // message names checkBox and languageTV is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
